package unnamed;

import java.io.File;

/**
 * Looks on the device for the signs of root that the signature names: paths of su binaries and
 * root-manager apps, each ended by ";". Code 0 when none is present, -4601 when one is, -4602
 * when the signature names nothing, and -4600 with the cause when the check itself fails.
 */
public final class RootDetector {

	private RootDetector() {
	}

	public static ResultBase verify(String signature) {
		if (signature == null || signature.trim().isEmpty()) {
			return new ResultBase(-4602, new IllegalArgumentException("The root signature is empty"));
		}
		try {
			for (String path : signature.split(";")) {
				if (!path.trim().isEmpty() && new File(path.trim()).exists()) {
					return new ResultBase(-4601);
				}
			}
			return new ResultBase(0);
		} catch (Exception e) {
			return new ResultBase(-4600, e);
		}
	}
}
