package com.cyvevex.dp4mobile.common.managers;

/**
 * The fingerprint prompt and the store of secrets it guards. identify returns 0 when the finger
 * matched, 1 when it failed or is unavailable, and 2 when the user cancelled or it timed out.
 */
public abstract class BiometricsManager {

	protected static BiometricsManager instance = null;

	public abstract boolean isAvailable();

	public abstract boolean hasEnrolledFingerprint();

	public abstract int identify(String title);

	public abstract String getStoredValue(String name);

	public abstract void storeValue(String name, String text);

	public abstract void removeValue(String name);

	public static BiometricsManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("BiometricsManager not initialized");
		}
		return instance;
	}
}
