package unnamed;

/**
 * A screen session of DigipassActivity; resetInputs ends it. Nothing in the files starts one, so
 * ending has nothing to release.
 */
public final class Session {
	public void end() {
	}
}
