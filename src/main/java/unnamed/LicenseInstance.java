/*
 * Every field has a setter, and none of the setters checks its value, so null strings and any int
 * are accepted. InstanceWrapper parses sv and dv together. A null dv marks the instance as not
 * activated, and InstanceTypeChecker skips such instances. The byte arrays are held by reference,
 * so changing a returned array changes this instance.
 */
package unnamed;

/**
 * One stored licence instance: its vectors, identifiers and flags. StorageManager persists the
 * fields; an instance is initialized unless set otherwise.
 */
public final class LicenseInstance {
	private String name;
	private byte[] sv;
	private byte[] dv;
	private String userIdentifier;
	private String registrationIdentifier;
	private String tds;
	private String notifId;
	private String instanceId;
	private String updateMode;
	private boolean postAct;
	/**
	 * biometricUsed is what InstanceWrapper.hasBiometricKey reports for a stored instance; a
	 * wrapper built from vectors alone always reports false.
	 */
	private boolean biometricUsed;
	private boolean biometricAsked;
	private boolean initialized = true;
	private boolean isDefault;
	private boolean temporary;
	private boolean visible;
	private int pwdFormat;
	private int fingerprintVersion;

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final byte[] getSv() {
		return sv;
	}

	public final void setSv(byte[] sv) {
		this.sv = sv;
	}

	public final byte[] getDv() {
		return dv;
	}

	public final void setDv(byte[] dv) {
		this.dv = dv;
	}

	public final String getUserIdentifier() {
		return userIdentifier;
	}

	public final void setUserIdentifier(String userIdentifier) {
		this.userIdentifier = userIdentifier;
	}

	public final String getRegistrationIdentifier() {
		return registrationIdentifier;
	}

	/**
	 * LicenseActivationWait.done sets this only after the server's XFAD message decodes with code
	 * 0.
	 */
	public final void setRegistrationIdentifier(String registrationIdentifier) {
		this.registrationIdentifier = registrationIdentifier;
	}

	public final String getTds() {
		return tds;
	}

	public final void setTds(String tds) {
		this.tds = tds;
	}

	public final String getNotifId() {
		return notifId;
	}

	public final void setNotifId(String notifId) {
		this.notifId = notifId;
	}

	public final String getInstanceId() {
		return instanceId;
	}

	public final void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public final void setUpdateMode(String updateMode) {
		this.updateMode = updateMode;
	}

	public final boolean isPostAct() {
		return postAct;
	}

	public final void setPostAct(boolean postAct) {
		this.postAct = postAct;
	}

	public final boolean isBiometricUsed() {
		return biometricUsed;
	}

	public final void setBiometricUsed(boolean biometricUsed) {
		this.biometricUsed = biometricUsed;
	}

	public final boolean isBiometricAsked() {
		return biometricAsked;
	}

	public final void setBiometricAsked(boolean biometricAsked) {
		this.biometricAsked = biometricAsked;
	}

	public final boolean isInitialized() {
		return initialized;
	}

	public final void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	/** The DIGIPASS+ default instance; it selects the authenticated configuration. */
	public final boolean isDefault() {
		return isDefault;
	}

	/**
	 * This flag is separate from LicenseList's dppInstance reference; LicenseList.removeInstance
	 * compares against that reference, not this flag.
	 */
	public final void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public final void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final int getPwdFormat() {
		return pwdFormat;
	}

	public final void setPwdFormat(int pwdFormat) {
		this.pwdFormat = pwdFormat;
	}

	/** The key type (3 or 4) of the device key this instance is bound to. */
	public final int getFingerprintVersion() {
		return fingerprintVersion;
	}

	/**
	 * Stored as given; nothing here keeps it to 3 or 4.
	 */
	public final void setFingerprintVersion(int fingerprintVersion) {
		this.fingerprintVersion = fingerprintVersion;
	}
}
