package com.cyvevex.dp4mobile.common.managers;

import unnamed.LicenseInstance;

/**
 * The app controller. A subclass must set instance before getInstance is called.
 */
public abstract class AppContext {
	protected static AppContext instance;

	private LicenseInstance currentInstance;

	private long serverTime;

	public static AppContext getInstance() {
		if (instance == null) {
			throw new IllegalStateException("AppContext not initialized");
		}
		return instance;
	}

	public LicenseInstance getCurrentInstance() {
		return currentInstance;
	}

	public void setCurrentInstance(LicenseInstance currentInstance) {
		this.currentInstance = currentInstance;
	}

	/** The server time offset in seconds, as the last server answer gave it. */
	public long getServerTime() {
		return serverTime;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}
}
