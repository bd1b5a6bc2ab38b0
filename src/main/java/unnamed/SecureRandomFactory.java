package unnamed;

import java.security.SecureRandom;

/** The SDK's random source: the platform's SecureRandom, whatever generator name is asked for. */
public class SecureRandomFactory extends SecureRandom {
	public static SecureRandomFactory getInstance(String algorithm) {
		return new SecureRandomFactory();
	}

	public static SecureRandomFactory create(String algorithm) {
		return getInstance(algorithm);
	}
}
