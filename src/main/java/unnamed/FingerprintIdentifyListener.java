/*
 * Receives the end of a fingerprint identification, stores a mapped result in the owning
 * FingerprintManager and wakes the thread waiting in its identify method. onReady and onStarted do
 * nothing.
 */
package unnamed;

import com.samsung.android.sdk.pass.SpassFingerprint;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

final class FingerprintIdentifyListener
implements SpassFingerprint.IdentifyListener
{
    private FingerprintManager owner;
    private Lock lock;
    private Condition condition;
    
    FingerprintIdentifyListener( final FingerprintManager owner, final Lock lock, final Condition condition )
    {
        this.owner = owner;
        this.lock = lock;
        this.condition = condition;
    }
    
    @Override
    public final void onReady()
    {
    }
    
    @Override
    public final void onStarted()
    {
    }
    
    @Override
    public final void onFinished( final int status )
    {
        // Statuses 0 and 100 become result 0, statuses 4, 8 and 13 become 2, and every other
        // status becomes 1.
        switch( status )
        {
            case 0:
            case 100:
            {
                owner.identifyResult = 0;
                break;
            }
            case 8:
            case 13:
            case 4:
            {
                owner.identifyResult = 2;
                break;
            }
            default:
            {
                owner.identifyResult = 1;
                break;
            }
        }
        // The done flag is set and the signal sent while holding the lock that identify waits on,
        // which Condition.signal requires; identifyResult is written before this, so the waiter
        // reads it after waking.
        lock.lock();
        FingerprintManager.markIdentifyDone( owner, true );
        condition.signal();
        lock.unlock();
    }
}
