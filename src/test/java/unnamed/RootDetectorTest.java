/*
 * Checks the codes from RootDetector.verify on the test host: 0 for the bundled signature list,
 * -4601 once the path of an existing file is added, and -4602 with a cause for empty text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RootDetectorTest {

	@Test
	public void theHostIsCleanAndAListedFileMeansRoot() throws Exception {
		String signature;
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("conf/signature")) {
			// AppSecurityManager.checkRoot joins the asset's lines without their breaks.
			signature = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\n", "");
		}
		assertEquals(0, RootDetector.verify(signature).getCode());

		// The temp file exists on disk and its name ends in "su"; its path goes on the list
		// followed by ";".
		File su = File.createTempFile("bin", "su");
		su.deleteOnExit();
		assertEquals(-4601, RootDetector.verify(signature + su.getPath() + ";").getCode());
		ResultBase empty = RootDetector.verify("");
		assertEquals(-4602, empty.getCode());
		assertNotNull(empty.getCause());
	}
}
