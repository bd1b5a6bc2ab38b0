package unnamed;

/**
 * An authentication application of the applications list. Launch modes 1 and 2 may be started
 * from a launch URI.
 */
public class AuthenticationContext extends UrlResponseContext {

	String name;

	int launchMode;

	boolean cryptoApplication;

	int cryptoApplicationIndex;

	public String getName() {
		return this.name;
	}

	public int getLaunchMode() {
		return this.launchMode;
	}

	public boolean hasCryptoApplication() {
		return this.cryptoApplication;
	}

	public int getCryptoApplicationIndex() {
		return this.cryptoApplicationIndex;
	}
}
