package unnamed;

/**
 * An optional feature that is switched on or off, with a timeout in seconds where it has one (the
 * key cache).
 */
public class FeatureSettings {

	boolean enabled;

	int timeout;

	public boolean isEnabled() {
		return this.enabled;
	}

	public int getTimeout() {
		return this.timeout;
	}
}
