/*
 * Starts the fingerprint identify dialog with the listener that will report the result. It uses
 * the owner's fingerprint and context on whatever thread runs it, which identify arranges to be
 * the UI thread.
 */
package unnamed;

import com.samsung.android.sdk.pass.SpassFingerprint;

final class IdentifyDialogRunnable
implements Runnable
{
    private FingerprintManager owner;
    private SpassFingerprint.IdentifyListener listener;
    
    IdentifyDialogRunnable( final FingerprintManager owner, final SpassFingerprint.IdentifyListener listener )
    {
        this.owner = owner;
        this.listener = listener;
    }
    
    @Override
    public final void run()
    {
        owner.fingerprint.startIdentifyWithDialog( owner.context, listener, false );
    }
}
