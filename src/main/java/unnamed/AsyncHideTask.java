/*
 * Runs AppSecurityManager.baseHide on an AsyncTask background thread, using the first execute
 * parameter as the result code.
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
    protected final Object doInBackground( final Object[] params )
    {
        this.owner.baseHide( ( (Integer[])params )[0] );
        return null;
    }
}
