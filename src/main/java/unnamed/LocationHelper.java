/*
 * Fetches a one-off device location and tests whether a point, widened by its accuracy, lies
 * inside latitude/longitude boxes. getCurrentLocation creates a LocationHelper whose lock, active
 * flag and looper it shares with a receiver, a timeout task and an update thread. The caller
 * blocks on the lock until a recent enough fix arrives or the wait ends, then quits the looper,
 * cancels the timer and removes updates. isWithinAnyRegion validates every region, then shifts the
 * point north, south, east and west by its accuracy in metres through offsetLatitude and
 * offsetLongitude. Failures surface as LocationException codes, with unexpected exceptions wrapped
 * as -4700.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public final class LocationHelper {
    /**
     * Set by the update thread to its own looper; getCurrentLocation's finally block quits it,
     * which ends that thread's Looper.loop call. It stays null if the thread has not reached that
     * point yet.
     */
    Looper looper;
    /**
     * Monitor on which getCurrentLocation waits; the receiver and the timeout task are built with
     * this same helper.
     */
    final Object lock = new Object();
    /**
     * The wait loop runs only while this is true, so the wait ends either on an accurate enough
     * fix or when another holder of the helper clears it.
     */
    boolean active = true;

    private LocationHelper() {
    }

    /**
     * Returns true when either the network or the GPS provider is enabled; a null context gives
     * -4718 and any other failure is wrapped as -4700.
     */
    public static boolean isLocationEnabled(Context context) throws LocationException {
        try {
            if (context == null) {
                throw new LocationException(-4_718);
            }
            else {
                LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                return networkEnabled || gpsEnabled;
            }
        } catch (LocationException e) {
            // Rethrown as is so the specific code is not re-wrapped as -4700 by the generic catch
            // below.
            throw e;
        } catch (Exception e) {
            throw new LocationException(-4_700, e);
        }
    }

    /**
     * Blocks the calling thread for up to timeout_seconds, waiting for a fix whose accuracy is at
     * most max_accuracy. A zero or negative timeout, a null context or a negative accuracy fail
     * before any thread or timer exists; a max_accuracy of 0.0 is allowed.
     */
    public static GeoPoint getCurrentLocation(int timeout_seconds, Context context, double max_accuracy) throws LocationException {
        try {
            if (timeout_seconds <= 0) {
                throw new LocationException(-4_701);
            }
            else if (context == null) {
                throw new LocationException(-4_718);
            }
            else if (max_accuracy < 0.0) {
                throw new LocationException(-4_702);
            }
            else {
                // A fresh helper per call keeps the lock and flag of concurrent requests apart.
                LocationHelper helper = new LocationHelper();
                Timer timer = null;
                LocationReceiver receiver = null;

                Location location;
                try {
                    // Permissions are checked only when both the app target and the device are API
                    // 23 (M) or later. Either coarse or fine permission suffices.
                    if (context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).targetSdkVersion >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        boolean networkLocation = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                        boolean gpsLocation = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                        if (!networkLocation && !gpsLocation) {
                            throw new LocationException(-4_717);
                        }
                    }

                    LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                    boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    // Neither provider enabled gives -4703, checked before any thread or timer is
                    // started.
                    if (!networkEnabled && !gpsEnabled) {
                        throw new LocationException(-4_703);
                    }

                    receiver = new LocationReceiver(helper);
                    timer = new Timer();
                    // The delay is in milliseconds: a 30 second timeout schedules the task after
                    // 30,000 ms.
                    timer.schedule(new LocationTimeoutTask(helper), timeout_seconds * 1_000);
                    (new Thread(new LocationUpdateTask(helper, context, receiver))).start();
                    final int MIN_MAX_AGE_SECONDS = 60;
                    // Oldest accepted fix age, never below one minute: a 10 s timeout accepts
                    // fixes up to 60 s old, a 120 s timeout up to 120 s old.
                    int max_age_seconds = Math.max(timeout_seconds, MIN_MAX_AGE_SECONDS);
                    location = null;
                    synchronized(helper.lock) {
                        while(helper.active) {
                            // Each wakeup rereads the receiver's latest fix; the wait sits inside
                            // synchronized because Object.wait requires the monitor to be held.
                            helper.lock.wait();
                            Location fix = receiver.getLocation();
                            if (fix != null) {
                                // Location.getTime is in milliseconds, so with a max age of 60 a
                                // fix stamped more than 60,000 ms before now is skipped.
                                if (fix.getTime() < System.currentTimeMillis() - max_age_seconds * 1_000) {
                                    continue;
                                }
                                // The latest recent fix is kept even if not accurate enough; it is returned on timeout.
                                location = fix;
                                if (fix.getAccuracy() <= max_accuracy) {
                                    break;
                                }
                            }
                        }
                    }

                    // Reached with no fix when the loop ended before any recent one arrived;
                    // reported as -4704.
                    if (location == null) {
                        throw new LocationException(-4_704);
                    }
                } catch (LocationException e) {
                    throw e;
                } catch (Exception e) {
                    throw new LocationException(-4_700, e);
                } finally {
                    // Runs on success and failure alike: quitting the looper ends the update
                    // thread, cancelling and purging the timer drops the pending timeout task, and
                    // removeUpdates unregisters the receiver from both providers.
                    if (helper.looper != null) {
                        helper.looper.quit();
                    }
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }

                    if (receiver != null) {
                        ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(receiver);
                    }
                }

                // The time is converted from milliseconds to whole seconds by integer division, so
                // 5,999 ms becomes 5.
                return new GeoPoint(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime() / 1_000L);
            }
        } catch (Throwable throwable) {
            // Precise rethrow lets this compile without widening the throws clause, because the
            // try body can only throw LocationException or unchecked throwables.
            throw throwable;
        }
    }

    /**
     * Returns true for the first region whose box holds the point's whole accuracy square, and
     * false when none does. The point, the list and every region are validated first, so one
     * malformed region fails the call even if an earlier one would match. The list is raw and each
     * element is cast to Region.
     */
    public static boolean isWithinAnyRegion(GeoPoint location, List regions) {
        try {
            try {
                if (location == null) {
                    throw new LocationException(-4_705);
                }
                else if (!isValidLatitude(location.getLatitude())) {
                    throw new LocationException(-4_706);
                }
                else if (!isValidLongitude(location.getLongitude())) {
                    throw new LocationException(-4_707);
                }
                else if (regions == null) {
                    throw new LocationException(-4_708);
                }
                else if (regions.isEmpty()) {
                    throw new LocationException(-4_709);
                }
                else {
                    Iterator iterator = regions.iterator();

                    Region region;
                    while(iterator.hasNext()) {
                        region = (Region)iterator.next();
                        if (region == null) {
                            throw new LocationException(-4_710);
                        }

                        // Bounds must lie within ±90 latitude and ±180 longitude, with a distinct
                        // code for each corner value.
                        if (!isValidLatitude(region.getMinLatitude())) {
                            throw new LocationException(-4_711);
                        }

                        if (!isValidLongitude(region.getMinLongitude())) {
                            throw new LocationException(-4_714);
                        }

                        if (!isValidLatitude(region.getMaxLatitude())) {
                            throw new LocationException(-4_712);
                        }

                        if (!isValidLongitude(region.getMaxLongitude())) {
                            throw new LocationException(-4_715);
                        }

                        // Min must be strictly below max, so a zero-height or zero-width box, or
                        // one whose min longitude lies east of its max, is rejected.
                        if (region.getMinLatitude() >= region.getMaxLatitude()) {
                            throw new LocationException(-4_713);
                        }

                        if (region.getMinLongitude() >= region.getMaxLongitude()) {
                            throw new LocationException(-4_716);
                        }
                    }

                    // A fresh iterator is needed because validation exhausted the first one.
                    iterator = regions.iterator();

                    boolean inside;
                    do {
                        if (!iterator.hasNext()) {
                            return false;
                        }

                        region = (Region)iterator.next();
                        // Accuracy is taken as metres and applied in all four directions; the
                        // point counts as inside only if all four shifted coordinates fall within
                        // the bounds. With accuracy 0 this is a plain bounds check, inclusive at
                        // the edges.
                        GeoPoint minLocation = offsetLatitude(location, -location.getAccuracy());
                        inside = minLocation.getLatitude() >= region.getMinLatitude();
                        GeoPoint maxLocation = offsetLatitude(location, location.getAccuracy());
                        inside = inside && maxLocation.getLatitude() <= region.getMaxLatitude();
                        GeoPoint minLocationLongitude = offsetLongitude(location, -location.getAccuracy());
                        inside = inside && minLocationLongitude.getLongitude() >= region.getMinLongitude();
                        GeoPoint maxLocationLongitude = offsetLongitude(location, location.getAccuracy());
                        inside = inside && maxLocationLongitude.getLongitude() <= region.getMaxLongitude();
                    } while(!inside);

                    return true;
                }
            } catch (LocationException e) {
                throw e;
            } catch (Exception e) {
                throw new LocationException(-4_700, e);
            }
        } catch (Throwable throwable) {
            // Passes any throwable, including LocationException, through sneakyThrow so the method
            // needs no throws clause.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Shifts latitude by a distance in metres, using a cosine series for metres per degree. At the
     * equator both cosines are 1, giving 111,132.954 - 559.822 + 1.175 = 110,574.307 m per degree,
     * so 100 m moves about 0.000904 degrees. The result carries accuracy 0 and time 0.
     */
    static GeoPoint offsetLatitude(GeoPoint location, double metersToMove) {

        double metersPerLatitude = 111_132.954 - 559.822 * Math.cos(2.0 * Math.toRadians(location.getLatitude())) + 1.175 * Math.cos(4.0 * Math.toRadians(location.getLatitude()));
        // Only the magnitude is used, so the sign of metersToMove alone sets the direction.
        if (metersPerLatitude < 0.0) {
            metersPerLatitude = -metersPerLatitude;
        }

        double newLatitude = location.getLatitude() + metersToMove / metersPerLatitude;
        return new GeoPoint(newLatitude, location.getLongitude(), 0.0, 0L);
    }

    /**
     * Shifts longitude by a distance in metres. Metres per degree shrink with the cosine of
     * atan(ratio × tan latitude): at latitude 0 this is the full 111,319.49 m, at latitude 60
     * about 55,800 m, so the same distance moves roughly twice as many degrees.
     */
    static GeoPoint offsetLongitude(GeoPoint location, double metersToMove) {

        final double METERS_PER_DEGREE_AT_EQUATOR = 111_319.49079327357;
        final double POLAR_RADIUS_RATIO = 0.99664719;

        double metersPerLongitude = METERS_PER_DEGREE_AT_EQUATOR * Math.cos(Math.atan(POLAR_RADIUS_RATIO * Math.tan(Math.toRadians(location.getLatitude()))));
        if (metersPerLongitude < 0.0) {
            metersPerLongitude = -metersPerLongitude;
        }

        double newLongitude = location.getLongitude() + metersToMove / metersPerLongitude;
        return new GeoPoint(location.getLatitude(), newLongitude, 0.0, 0L);
    }

    /**
     * Inclusive range checks; NaN fails both comparisons and is rejected.
     */
    private static boolean isValidLatitude(double latitude) {
        final double MAX_LATITUDE = 90.0;
        return latitude >= -MAX_LATITUDE && latitude <= MAX_LATITUDE;
    }

    private static boolean isValidLongitude(double longitude) {
        final double MAX_LONGITUDE = 180.0;
        return longitude >= -MAX_LONGITUDE && longitude <= MAX_LONGITUDE;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
