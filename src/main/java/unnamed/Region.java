package unnamed;

/**
 * A box of latitudes and longitudes in degrees.
 */
public interface Region {
	double getMinLatitude();

	double getMinLongitude();

	double getMaxLatitude();

	double getMaxLongitude();
}
