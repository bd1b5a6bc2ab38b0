/*
 * Runs AppSecurityManager.baseHide with the first Integer passed to execute on an AsyncTask
 * background thread, so hide returns before that work is done.
 */
package unnamed;

import android.os.AsyncTask;

final class AsyncHideTask
extends AsyncTask
{
    private AppSecurityManager owner;
    
    AsyncHideTask( final AppSecurityManager owner )
    {
        this.owner = owner;
    }
    
    @Override
    protected final Object doInBackground( final Object[] array )
    {
        final Integer[] array2 = (Integer[])array;
        this.owner.baseHide( array2[0] );
        return null;
    }
}
