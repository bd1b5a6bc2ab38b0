/*
 * Runs AppSecurityManager.baseShow on an AsyncTask background thread, using the first execute
 * parameter as the action.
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
    protected final Object doInBackground( final Object[] params )
    {
        this.owner.baseShow( ( (Integer[])params )[0] );
        return null;
    }
}
