/*
 * Result pairing an error code, and optionally a cause, with a ProfileRecord that stays null
 * unless the record constructor is used.
 */
package unnamed;

public final class ProfileResult extends ResultBase {
	private ProfileRecord profile;

	public ProfileResult(int errorCode) {
		super(errorCode);
	}

	public ProfileResult(int errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public ProfileResult(int errorCode, ProfileRecord profile) {
		super(errorCode);
		this.profile = profile;
	}

	public final ProfileRecord getProfile() {
		return profile;
	}
}
