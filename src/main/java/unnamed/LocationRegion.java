package unnamed;

/**
 * A configured region: centre (degrees), radius (metres) and a label.
 */
public class LocationRegion {

	double latitude;

	double longitude;

	double radius;

	String label;

	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public double getRadius() {
		return this.radius;
	}

	public String getLabel() {
		return this.label;
	}
}
