package unnamed;

/**
 * A configured region, given by its centre in degrees and its radius in metres, held as the box that
 * encloses that circle. The label only names the region in the configuration.
 */
public final class GeoRegion implements Region {
	private final double minLatitude;
	private final double minLongitude;
	private final double maxLatitude;
	private final double maxLongitude;

	public GeoRegion(double latitude, double longitude, double radius, String label) {
		GeoPoint centre = new GeoPoint(latitude, longitude, 0.0, 0L);
		this.minLatitude = LocationHelper.offsetLatitude(centre, -radius).getLatitude();
		this.maxLatitude = LocationHelper.offsetLatitude(centre, radius).getLatitude();
		this.minLongitude = LocationHelper.offsetLongitude(centre, -radius).getLongitude();
		this.maxLongitude = LocationHelper.offsetLongitude(centre, radius).getLongitude();
	}

	public double getMinLatitude() {
		return minLatitude;
	}

	public double getMinLongitude() {
		return minLongitude;
	}

	public double getMaxLatitude() {
		return maxLatitude;
	}

	public double getMaxLongitude() {
		return maxLongitude;
	}
}
