/*
 * Immutable position with latitude and longitude in degrees and an accuracy radius, which
 * LocationHelper treats as meters when it widens a point into a bounding box.
 */
package unnamed;

public final class GeoPoint {
    private double latitude;
    private double longitude;
    private double accuracy;

    public GeoPoint(double latitude, double longitude, double accuracy, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public final double getAccuracy() {
        return this.accuracy;
    }
}
