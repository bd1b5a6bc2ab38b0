/*
 * Derives a device identifier from the internal key of AbstractKeyManager and a salt that each
 * subclass supplies, then caches its hex text. A subclass must set the static instance before
 * getInstance is used, or getInstance throws IllegalStateException.
 */
package com.cyvevex.dp4mobile.common.managers;

import unnamed.ActivationException;
import unnamed.CryptoUtils;

public abstract class AbstractDeviceIdentifierManager {

	protected static AbstractDeviceIdentifierManager instance = null;

	private String identifier = null;

	public final void generateIdentifier() throws ActivationException {
		byte[] id = CryptoUtils.deriveKey((byte) 3, AbstractKeyManager
				.getInstance().getInternalKey().getBytes(),
				getSalt().getBytes(), 12, 32).getData();

		identifier = CryptoUtils.toHex(id);
	}

	/**
	 * Derivation runs only on the first call. A failed derivation leaves the cache null, so the
	 * next call tries again.
	 */
	public final String getIdentifier() throws ActivationException {
		if (identifier == null) {
			generateIdentifier();
		}
		return identifier;
	}

	protected abstract String getSalt() throws ActivationException;

	public static AbstractDeviceIdentifierManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(
					"AbstractDeviceIdentifierManager not initialized");
		}
		return instance;
	}

}
