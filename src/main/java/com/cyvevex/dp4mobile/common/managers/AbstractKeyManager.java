/*
 * Maps key-type numbers to key strings supplied by the subclass and uses them to derive symmetric
 * keys for payload encryption. getKeyOfType and getKeyForSession choose between the primary,
 * secondary and base keys. They rewrap any failure as an InternalError ActivationException whose
 * text comes from the active flow configuration. deriveKey hashes the chosen key, prefixed by the
 * user id, into raw key bytes that encryptPayload and decryptPayloadWithOptions pass to
 * CryptoUtils.
 */
package com.cyvevex.dp4mobile.common.managers;

import unnamed.ActivationException;
import unnamed.CryptoResult;
import unnamed.CryptoUtils;
import unnamed.LicenseInstance;

public abstract class AbstractKeyManager {

	protected static AbstractKeyManager instance = null;

	protected abstract String getPrimaryKey() throws ActivationException;

	protected abstract String getSecondaryKey() throws ActivationException;

	protected abstract String getBaseKey();

	/**
	 * Type 3 selects the primary key, 4 the secondary, and any other number, 0 included, the base
	 * key.
	 */
	public final String getKeyOfType(int keyId) throws ActivationException {
		try {
			String key;

			switch (keyId) {
			case 3:
				key = getPrimaryKey();
				break;
			case 4:
				key = getSecondaryKey();
				break;
			default:
				key = getBaseKey();
				break;
			}

			return key;
		} catch (Exception e) {
			String message = AbstractFlowManager.getActiveKeys()
					.getSettings().getMessage("InternalError").getText();
			throw new ActivationException("InternalError", message, e);
		}
	}

	public final String getCurrentKey() throws ActivationException {
		return getKeyForSession(AppContext.getInstance().getCurrentInstance());
	}

	public final String getKeyForSession(LicenseInstance session) throws ActivationException {

		try {
			String key;

			// Fingerprint version 4 always uses the secondary key, whatever key type is stored;
			// other versions follow the stored key type. A null session raises a
			// NullPointerException, which the catch reports as InternalError.
			switch (session.getFingerprintVersion()) {
			case 4:
				key = getSecondaryKey();
				break;
			default:
				key = getKeyOfType(StorageManager.getInstance()
						.getStore().getKeyType());
				break;
			}
			return key;

		} catch (Exception e) {
			String message = AbstractFlowManager.getActiveKeys()
					.getSettings().getMessage("InternalError").getText();
			throw new ActivationException("InternalError", message, e);
		}
	}

	public final String getInternalKey() throws ActivationException {

		try {
			return getBaseKey();
		} catch (Exception e) {
			String message = AbstractFlowManager.getActiveKeys()
					.getSettings().getMessage("InternalError").getText();
			throw new ActivationException("InternalError", message, e);
		}
	}

	public final byte[] encryptPayload(byte[] payload, String userId, byte keyType)
			throws ActivationException {

		// Algorithm and mode are both fixed at 3, and the key comes from a single-round
		// derivation, which matches what decryptPayload uses.
		CryptoResult result = CryptoUtils.encrypt((byte) 3,
				(byte) 3, deriveKey(userId, false), null, payload);

		if (result.getCode() != 0) {
			throw new ActivationException(android.support.v4.app.AppHelpers.internalErrorMessage(result
					.getCode()));
		}

		return result.getData();
	}

	public final byte[] decryptPayload(byte[] payload, String userId,
			byte algoId) throws ActivationException {
		// Always uses mode 3 with a single-round derivation, whatever algoId is.
		return decryptPayloadWithOptions(payload, userId, (byte) 3, false);
	}

	public final byte[] decryptPayloadWithOptions(byte[] payload, String userId,
			byte mode, boolean longDerivation) throws ActivationException {
		// A non-zero CryptoResult code means failure and becomes an ActivationException with the
		// matching internal error text.
		CryptoResult result = CryptoUtils.decrypt((byte) 3, mode,
				deriveKey(userId, longDerivation), null, payload);

		if (result.getCode() != 0) {
			throw new ActivationException(android.support.v4.app.AppHelpers.internalErrorMessage(result
					.getCode()));
		}

		return result.getData();
	}

	/**
	 * With user id "u" and stored key "K", the first round hashes the bytes of "uK", and each
	 * later round hashes the hex text of the previous digest. The last digest, decoded from hex,
	 * is the key. A null user id hashes the key alone. getBytes uses the platform's default
	 * charset.
	 */
	private byte[] deriveKey(String userId, boolean longDerivation)
			throws ActivationException {
		String derived = getKeyOfType(StorageManager.getInstance()
				.getStore().getKeyType());

		if (userId != null) {
			derived = userId + derived;
		}

		int iterations = 1;

		if (longDerivation) {
			iterations = 10;
		}

		// Hash the hex string repeatedly.
		for (int i = 0; i < iterations; i++) {

			CryptoResult digest = CryptoUtils.digest((byte) 3,
					derived.getBytes());

			if (digest.getCode() != 0) {
				throw new ActivationException(android.support.v4.app.AppHelpers.internalErrorMessage(digest.getCode()));
			}

			derived = CryptoUtils.toHex(digest.getData());
		}

		return CryptoUtils.hexDecode(derived);
	}

	public static AbstractKeyManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("AbstractKeyManager not initialized");
		}
		return instance;
	}
}
