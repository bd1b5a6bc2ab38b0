/*
 * Runs AppSecurityManager.baseReset on an AsyncTask background thread; it takes no parameters and
 * returns null.
 */
package unnamed;

import android.os.AsyncTask;

final class AsyncResetTask
extends AsyncTask
{
    private AppSecurityManager owner;
    
    AsyncResetTask( final AppSecurityManager owner )
    {
        this.owner = owner;
    }
    
    @Override
    protected final Object doInBackground( final Object[] params )
    {
        this.owner.baseReset();
        return null;
    }
}
