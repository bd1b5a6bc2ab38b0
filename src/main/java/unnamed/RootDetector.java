package unnamed;

import java.io.File;

/**
 * The root check behind AppSecurityManager.checkRoot: code 0 when the device looks clean, -4601
 * when an su binary is present, -4600 with the cause when the check cannot run. The signature
 * text (the conf/signature asset) must be present; the check itself reads the file system.
 */
public final class RootDetector {
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su" };

	private RootDetector() {
	}

	public static ResultBase verify(final String signatureText) {
		if (signatureText == null || signatureText.length() == 0) {
			return new ResultBase(-4600, new IllegalArgumentException("empty signature"));
		}
		try {
			for (final String path : SU_PATHS) {
				if (new File(path).exists()) {
					return new ResultBase(-4601);
				}
			}
			return new ResultBase(0);
		} catch (SecurityException e) {
			return new ResultBase(-4600, e);
		}
	}
}
