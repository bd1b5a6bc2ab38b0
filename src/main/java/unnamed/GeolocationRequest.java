package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * How to run the geolocation check: timeout (seconds), the accuracy needed (metres) and the regions
 * the device must be in.
 */
public class GeolocationRequest {

	int timeout;

	int accuracy;

	final List regions = new ArrayList();

	public int getTimeout() {
		return this.timeout;
	}

	public int getAccuracy() {
		return this.accuracy;
	}

	/** LocationRegion entries. */
	public List getRegions() {
		return this.regions;
	}
}
