/*
 * Runs AppSecurityManager.baseShow with the first Integer passed to execute on an AsyncTask
 * background thread, so show returns before that work is done.
 */
package unnamed;

import android.os.AsyncTask;

final class AsyncShowTask
extends AsyncTask
{
    private AppSecurityManager owner;
    
    AsyncShowTask( final AppSecurityManager owner )
    {
        this.owner = owner;
    }
    
    @Override
    protected final Object doInBackground( final Object[] array )
    {
        final Integer[] array2 = (Integer[])array;
        this.owner.baseShow( array2[0] );
        return null;
    }
}
