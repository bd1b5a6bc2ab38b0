/*
 * Holds one record loaded by LegacyStorageMigrationManager.loadLegacyRecord, one field per
 * preference key (ts, cVersion, eula, sv, dv, rId, uId, tds). The fields are final, but the byte
 * arrays are kept and returned as given, so callers share them.
 */
package unnamed;

/**
 * The settings and the one instance that storage before version 4 kept as separate values.
 */
public final class LegacyRecord {
	private final int timestamp;
	private final int cVersion;
	private final boolean eula;
	/**
	 * sv and dv are null when their preference was absent; otherwise they are the hex-decoded
	 * strings.
	 */
	private final byte[] sv;
	private final byte[] dv;
	private final String registrationIdentifier;
	private final String userIdentifier;
	private final String tds;

	public LegacyRecord(int timestamp, int cVersion, boolean eula, byte[] sv, byte[] dv, String registrationIdentifier, String userIdentifier, String tds) {
		this.timestamp = timestamp;
		this.cVersion = cVersion;
		this.eula = eula;
		this.sv = sv;
		this.dv = dv;
		this.registrationIdentifier = registrationIdentifier;
		this.userIdentifier = userIdentifier;
		this.tds = tds;
	}

	public final int getTimestamp() {
		return timestamp;
	}

	public final int getCVersion() {
		return cVersion;
	}

	public final boolean isEula() {
		return eula;
	}

	public final byte[] getSv() {
		return sv;
	}

	public final byte[] getDv() {
		return dv;
	}

	public final String getRegistrationIdentifier() {
		return registrationIdentifier;
	}

	public final String getUserIdentifier() {
		return userIdentifier;
	}

	public final String getTds() {
		return tds;
	}
}
