/*
 * LocationListener that keeps only the most recent fix and, under the helper's shared lock, wakes
 * the thread waiting in getCurrentLocation; provider callbacks do nothing.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class LocationReceiver implements LocationListener {
    private Location location;
    private LocationHelper helper;

    protected LocationReceiver(LocationHelper helper) {
        this.helper = helper;
    }

    public final Location getLocation() {
        return this.location;
    }

    public final void onProviderDisabled(String provider) {
    }

    public final void onProviderEnabled(String provider) {
    }

    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public final void onLocationChanged(Location location) {
        synchronized(this.helper.lock) {
            // Each fix overwrites the previous one, so the waiter judges only the latest fix
            // present when it wakes.
            this.location = location;
            this.helper.lock.notifyAll();
        }
    }
}
