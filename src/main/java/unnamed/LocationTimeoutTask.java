/*
 * Timer task that ends a getCurrentLocation wait: holding the shared lock, it clears active and
 * wakes the waiting thread.
 */
package unnamed;

import java.util.TimerTask;

final class LocationTimeoutTask extends TimerTask {
    private LocationHelper helper;

    LocationTimeoutTask(LocationHelper helper) {
        this.helper = helper;
    }

    public final void run() {
        synchronized(this.helper.lock) {
            this.helper.active = false;
            this.helper.lock.notifyAll();
        }
    }
}
