/*
 * Tests ValidatorManager.locate over Robolectric's location shadow, varying the fix's position and
 * accuracy, the permissions and the providers. locate runs on the test thread, so a background
 * thread keeps supplying a GPS fix until it returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.cyvevex.dp4mobile.common.managers.AbstractGeolocationManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class ValidatorManagerTest {

	private Application app;
	private ShadowLocationManager locations;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		locations = shadowOf(app.getSystemService(LocationManager.class));
		ValidatorManager.init(app);
	}

	private static LocationRegion region(double latitude, double longitude, double radius) {
		LocationRegion region = new LocationRegion();
		region.latitude = latitude;
		region.longitude = longitude;
		region.radius = radius;
		region.label = "branch";
		return region;
	}

	/** Runs the check as GeolocationTask does, while the GPS keeps reporting the fix. */
	private boolean locate(double latitude, double longitude, float accuracy, int required, List regions) throws Exception {
		// The fix is re-sent every 50 ms with the current time, so one is on hand whenever locate
		// starts listening.
		Thread gps = new Thread(() -> {
			try {
				while (true) {
					Location fix = new Location(LocationManager.GPS_PROVIDER);
					fix.setLatitude(latitude);
					fix.setLongitude(longitude);
					fix.setAccuracy(accuracy);
					fix.setTime(System.currentTimeMillis());
					locations.simulateLocation(fix);
					Thread.sleep(50);
				}
			} catch (InterruptedException e) {
			}
		});
		gps.start();
		try {
			return ((ValidatorManager) AbstractGeolocationManager.getInstance()).locate(1, required, regions);
		} finally {
			// The interrupt ends the loop through sleep's InterruptedException, and join keeps a
			// late fix from reaching the next call.
			gps.interrupt();
			gps.join();
		}
	}

	@Test
	public void aFixPassesOnlyInsideARegionAndAccurateEnough() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// A 1 km region at 35° N: a 50 m fix 980 m north of its centre sticks out, as it does with
		// the series' 110.94 km per degree of latitude (not 80 km).
		List regions = Arrays.asList(region(10.0, 10.0, 500.0), region(35.0, 51.0, 1000.0));
		// At the second region's centre, with accuracy 20 against the required 50, the fix passes;
		// one matching region is enough.
		assertTrue(locate(35.0, 51.0, 20f, 50, regions));
		// These rows count the accuracy against the radius: 900 m plus 50 m is 950 m, inside 1000
		// m, so it passes, while 980 m plus 50 m is 1030 m and fails, though 980 m alone is
		// inside. Accuracy equal to the required 50 still passes.
		assertTrue(locate(35.0 + 900.0 / 110_950.0, 51.0, 50f, 50, regions));
		assertFalse(locate(35.0 + 980.0 / 110_950.0, 51.0, 50f, 50, regions));
		// A fix 0.1 degree north is about 11 km off, and at the centre an accuracy of 80 m fails
		// the required 50.
		assertFalse(locate(35.1, 51.0, 20f, 50, regions));
		assertFalse(locate(35.0, 51.0, 80f, 50, regions));
	}

	@Test
	public void locationOffOrNoPermissionGivesItsCode() throws Exception {
		List regions = Arrays.asList(region(35.0, 51.0, 1000.0));
		assertLocateFails(-4717, regions);
		// Granting only coarse permission moves the code from -4717 to -4703 once both providers
		// are off.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertFalse(((ValidatorManager) AbstractGeolocationManager.getInstance()).isEnabled());
		assertLocateFails(-4703, regions);
	}

	private void assertLocateFails(int code, List regions) throws Exception {
		try {
			locate(35.0, 51.0, 20f, 50, regions);
			// fail's AssertionError passes the catch, so a locate that succeeds fails the test.
			fail();
		} catch (LocationException e) {
			assertEquals("ErrorCode=" + code, e.getMessage());
		}
	}
}
