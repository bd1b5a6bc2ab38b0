/*
 * Gives the update thread a looper, registers the shared receiver for GPS and network updates on
 * it, and publishes that looper to the helper so getCurrentLocation can quit it.
 */
package unnamed;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

final class LocationUpdateTask implements Runnable {
    private LocationHelper helper;
    private Context context;
    private LocationReceiver listener;

    LocationUpdateTask(LocationHelper helper, Context context, LocationReceiver listener) {
        this.helper = helper;
        this.context = context;
        this.listener = listener;
    }

    public final void run() {
        // Each registration fails on its own and silently, so one missing provider does not block
        // the other; Looper.loop then blocks here until the looper is quit.
        Looper.prepare();
        this.helper.looper = Looper.myLooper();
        LocationManager manager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);

        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this.listener);
        } catch (Exception e) {
        }

        try {
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, this.listener);
        } catch (Exception e) {
        }

        Looper.loop();
    }
}
