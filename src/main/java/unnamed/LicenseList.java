package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored licence instances with the store-wide settings: versions, platform code, EULA flag,
 * server time offsets, IVR settings, a pending notification and the DIGIPASS+ default instance.
 */
public final class LicenseList {
	private final List<LicenseInstance> instances = new ArrayList<LicenseInstance>();
	private LicenseInstance dppInstance;
	private boolean dppPending;
	private int version;
	private int keyType;
	private String platformCode;
	private boolean eula;
	private int timestamp;
	private int dppTimestamp;
	private String ivrSettings;
	private String notifSn;
	private String notifTdsId;
	private boolean hasNotification;

	public final List<LicenseInstance> getInstances() {
		return instances;
	}

	public final void addInstance(LicenseInstance instance) {
		instances.add(instance);
	}

	/** Removes a listed instance, or clears the default instance when it is that one. */
	public final void removeInstance(LicenseInstance instance) {
		if (instance != null && instance == dppInstance) {
			dppInstance = null;
		} else {
			instances.remove(instance);
		}
	}

	/** True once the store holds an instance or the default instance. */
	public final boolean isInitialized() {
		return !instances.isEmpty() || dppInstance != null;
	}

	public final LicenseInstance getDppInstance() {
		return dppInstance;
	}

	public final void setDppInstance(LicenseInstance dppInstance) {
		this.dppInstance = dppInstance;
	}

	public final boolean isDppPending() {
		return dppPending;
	}

	public final void setDppPending(boolean dppPending) {
		this.dppPending = dppPending;
	}

	public final int getVersion() {
		return version;
	}

	public final void setVersion(int version) {
		this.version = version;
	}

	/** The store's crypto version: the key type its instances' keys default to. */
	public final int getKeyType() {
		return keyType;
	}

	public final void setKeyType(int keyType) {
		this.keyType = keyType;
	}

	public final String getPlatformCode() {
		return platformCode;
	}

	public final void setPlatformCode(String platformCode) {
		this.platformCode = platformCode;
	}

	public final boolean isEula() {
		return eula;
	}

	public final void setEula(boolean eula) {
		this.eula = eula;
	}

	/** The server time offset in seconds, of the default instance when dpp is set. */
	public final int getTimestamp(boolean dpp) {
		return dpp ? dppTimestamp : timestamp;
	}

	public final void setTimestamp(int timestamp, boolean dpp) {
		if (dpp) {
			this.dppTimestamp = timestamp;
		} else {
			this.timestamp = timestamp;
		}
	}

	public final String getIvrSettings() {
		return ivrSettings;
	}

	public final void setIvrSettings(String ivrSettings) {
		this.ivrSettings = ivrSettings;
	}

	public final void setNotification(String notifSn, String notifTdsId) {
		this.notifSn = notifSn;
		this.notifTdsId = notifTdsId;
	}

	public final String getNotifSn() {
		return notifSn;
	}

	public final String getNotifTdsId() {
		return notifTdsId;
	}

	public final boolean hasNotification() {
		return hasNotification;
	}

	public final void setHasNotification(boolean hasNotification) {
		this.hasNotification = hasNotification;
	}
}
