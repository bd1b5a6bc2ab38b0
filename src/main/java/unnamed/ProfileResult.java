/*
 * Result carrying an optional ProfileRecord; the cause constructor stores -4299 and the profile
 * constructor stores 0, whatever code is passed.
 */
package unnamed;

public final class ProfileResult extends ResultBase {
	private ProfileRecord profile;

	public ProfileResult(int errorCode) {
		super(errorCode);
	}

	public ProfileResult(int errorCode, Throwable cause) {
		super(-4299, cause);
	}

	public ProfileResult(int errorCode, ProfileRecord profile) {
		super(0);
		this.profile = profile;
	}

	public final ProfileRecord getProfile() {
		return profile;
	}
}
