/*
 * Drives BiometricsManager over Robolectric's fingerprint shadow: the test sets the sensor state,
 * FingerprintManager.init picks it up, and identify outcomes are scripted. identify blocks until
 * its dialog is answered, so the helper runs it on a worker thread and answers once the dialog
 * appears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.BiometricsManager;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class FingerprintManagerTest {

	private Application app;
	private ShadowFingerprintManager sensor;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		sensor = Shadow.extract(app.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
		DPMobileApplication.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
	}

	/** identify blocks its caller, as in the flows' worker threads; the answer comes once the prompt is up. */
	private int identify(Runnable answer) throws Exception {
		// Remembering the previous dialog makes the loop wait for a new one, not for one left by
		// an earlier call.
		Dialog before = ShadowDialog.getLatestDialog();
		FutureTask<Integer> task = new FutureTask<>(() -> BiometricsManager.getInstance().identify("Confirm"));
		new Thread(task).start();
		while (ShadowDialog.getLatestDialog() == before) {
			Thread.sleep(10);
			// Idling the main looper runs the work posted to it, which lets the dialog appear.
			shadowOf(Looper.getMainLooper()).idle();
		}
		answer.run();
		shadowOf(Looper.getMainLooper()).idle();
		// The 5-second limit turns a call that never returns into a TimeoutException.
		return task.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void identifyGuardsTheSecretStoredUnderTheSerial() throws Exception {
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		FingerprintManager.init(app);
		assertTrue(BiometricsManager.getInstance().hasEnrolledFingerprint());

		assertEquals(0, identify(sensor::authenticationSucceeds));
		BiometricsManager.getInstance().storeValue("SN0012345678", "246810");
		// The stored value is still read back after a second init.
		FingerprintManager.init(app);
		assertEquals("246810", BiometricsManager.getInstance().getStoredValue("SN0012345678"));

		// Identify codes: 0 when matched, 1 when failed, 2 when the dialog is cancelled.
		assertEquals(1, identify(sensor::authenticationFails));
		assertEquals(2, identify(() -> ShadowDialog.getLatestDialog().cancel()));
	}

	@Test
	public void noSensorMeansUnavailable() {
		sensor.setIsHardwareDetected(false);
		FingerprintManager.init(app);
		assertFalse(BiometricsManager.getInstance().isAvailable());
		// With no sensor, identify returns 1 at once on the calling thread, with no dialog to
		// answer.
		assertEquals(1, BiometricsManager.getInstance().identify("Confirm"));
	}
}
