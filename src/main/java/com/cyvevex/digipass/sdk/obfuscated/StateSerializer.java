package com.cyvevex.digipass.sdk.obfuscated;

import org.bouncycastle.util.Arrays;

import unnamed.CryptoResult;
import unnamed.CryptoUtils;
import unnamed.RuntimeState;
import unnamed.SecretResult;

/**
 * The keys of an instance. The password key is PBKDF2 (1024 rounds, 16 bytes) over the password and
 * the device fingerprint, salted with the SHA-256 of the instance text; the dynamic vector keeps only
 * its check value (runtimeState.derivedKey, the first 16 bytes of its SHA-256). unwrapSecret codes:
 * -4026 wrong password (attempts remain), -4027 wrong password and the instance is now locked.
 */
public final class StateSerializer {

	/**
	 * The instance as text for key derivation: its serial number and application key.
	 */
	public static String serialize(ActivationProcessor ap) {
		return ap.settings.serialNumber + (ap.settings.key == null ? "" : CryptoUtils.toHex(ap.settings.key));
	}

	public static byte[] encode(String serialized, ActivationProcessor ap, String password, String hexMask) {
		byte[] salt = CryptoUtils.digest((byte) 3, (serialized + hexMask).getBytes()).getData();
		return CryptoUtils.deriveKey((byte) 3, password.getBytes(), salt, 1024, 16).getData();
	}

	/**
	 * The password key of a new activation; its check value goes into the runtime state.
	 */
	public static CryptoResult deriveKey(String password, ActivationProcessor ap, String fingerprint) {
		byte[] key = passwordKey(password, ap, fingerprint);
		System.arraycopy(checkValue(key), 0, ap.runtimeState.derivedKey, 0, 16);
		return new CryptoResult(0, key);
	}

	/**
	 * Checks the password against the stored check value. A failure uses up one attempt (none when
	 * the maximum is 0); the last one locks the instance and wipes its keys. Success restores the
	 * attempts and returns the password key.
	 */
	public static SecretResult unwrapSecret(String password, ActivationProcessor ap, String fingerprint) {
		RuntimeState state = ap.runtimeState;
		byte[] key = passwordKey(password, ap, fingerprint);
		if (Arrays.areEqual(checkValue(key), state.derivedKey)) {
			state.attemptsLeft = ap.settings.maxFailedAttempts;
			return new SecretResult(0, state.status, null, state.attemptsLeft, key);
		}
		CryptoUtils.clear(key);
		if (ap.settings.maxFailedAttempts != 0 && --state.attemptsLeft <= 0) {
			ap.clearSecrets();
			state.status = 2;
			return new SecretResult(-4027, state.status, null, 0, null);
		}
		return new SecretResult(-4026, state.status, null, state.attemptsLeft, null);
	}

	/**
	 * Installs a directly supplied 16-byte key: the application key of the static vector, wrapped
	 * under it, becomes the special field's stored key. The other arguments are unused.
	 */
	public static void installKey(ActivationProcessor ap, byte[] unused1, byte[] unused2, byte[] key, byte[] unused3) {
		if (ap.settings.key != null) {
			System.arraycopy(CryptoUtils.encrypt((byte) 3, (byte) 2, key, null, ap.settings.key).getData(), 0, ap.runtimeState.storedKey, 0, 16);
		}
	}

	private static byte[] passwordKey(String password, ActivationProcessor ap, String fingerprint) {
		return encode(serialize(ap), ap, (password == null ? "" : password) + '\n' + fingerprint, "");
	}

	private static byte[] checkValue(byte[] key) {
		return CodeConverter.copyRange(CryptoUtils.digest((byte) 3, key).getData(), 0, 16);
	}
}
