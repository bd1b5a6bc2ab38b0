package com.cyvevex.digipass.sdk.obfuscated;

import lombok.SneakyThrows;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import unnamed.ActivationMessage;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import unnamed.ProtocolException;
import unnamed.CryptoUtils;
import unnamed.CryptoResult;
import unnamed.StringResult;
import unnamed.ProfileRecord;
import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * Key derivation, cipher and checksum helpers.
 */
public final class CryptoHelper implements android.support.v4.content.Marker {

	/**
	 * Obfuscated key : first 16 bytes.
	 */
	private final static byte[] maskPart1 = new byte[] { (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
	
	/**
	 * Obfuscated key : second 16 bytes.
	 */
	private final static byte[] maskPart2 = new byte[] { (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

	/**
	 * Obfuscated key : third 16 bytes.
	 */
	private final static byte[] maskPart3 = new byte[] { (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

	/**
	 * Obfuscated key : last 16 bytes.
	 */
	private final static byte[] maskPart4 = new byte[] { (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

	/**
	 * Derives a key from the application instance and a password.
	 * <p/>
	 * @param  appInstance
	 *           The application instance.
	 * @param  specialPassword
	 *           A password for the AppInstance.
	 * @return The derived key.
	 */
	public static byte[] deriveKey(ActivationProcessor appInstance, String specialPassword) {
		String serialized = StateSerializer.serialize(appInstance);

		//Obfuscated Key
		byte[] mask = new byte[64];

		System.arraycopy(maskPart1, 0, mask, 0, 16);
		System.arraycopy(maskPart2, 0, mask, 16, 16);
		System.arraycopy(maskPart3, 0, mask, 32, 16);
		System.arraycopy(maskPart4, 0, mask, 48, 16);

		//Calculate File Key B
		return StateSerializer.encode(serialized, appInstance, specialPassword, CryptoUtils.toHex(mask));

	}

	private static byte[] deriveKeyPart(final ActivationProcessor appInstance, final String specialPassword, final boolean signature) {
		final byte[] derivedKey = CryptoHelper.deriveKey(appInstance, specialPassword);
		final byte[] result = CryptoHelper.cipher(false, derivedKey, signature ? appInstance.runtimeState.secondKey : appInstance.runtimeState.macKey, (byte) 2);
		CryptoUtils.clear(derivedKey);
		return result;
	}

	/**
	 * Calculates Key B for the Signature.
	 *
	 * @param appInstance the application instance.
	 * @param specialPin : the Pattern PIN.
	 * @return byte[] File Key B'
	 */
	public static byte[] deriveSigningKey(final ActivationProcessor appInstance, final String specialPin) {
		return deriveKeyPart(appInstance, specialPin, true);
	}

	/**
	 * Calculates Key B for the MAC.
	 *
	 * @param appInstance the application instance.
	 * @param specialPin : the Pattern PIN.
	 * @return byte[] File Key B
	 */
	public static byte[] deriveMacKey(final ActivationProcessor appInstance, final String specialPin) {
		return deriveKeyPart(appInstance, specialPin, false);
	}

	@SneakyThrows
	public static String encodeRequest(final ActivationMessage message) {
		final ProfileRecord record = new ProfileRecord();
		record.extra = message.extra;
		record.secret = message.secret;
		record.flagged = message.flagged;
		record.kind = message.kind;
		record.activationCode = message.activationCode;
		record.revision = message.revision;
		record.category = message.category;
		record.spare = message.spare;
		record.serialNumber = message.serialNumber;
		final StringResult result = ProfileRecord.encode(record);
		if (result.getCode() != 0) {
			throw new Exception("" + (result.getCode()));
		}
		return result.getText();
	}

	/**
	 * Pads the data to 16 bytes and encrypts it.
	 *
	 * @param key The key.
	 * @param data the data.
	 * @return byte[] encrypted data.
	 */
	public static byte[] padAndEncrypt(byte[] key, byte[] data) {
		// Build the data array
		final byte[] dataMain = new byte[16];

		// Copy the data
		System.arraycopy(data, 0, dataMain, 0, data.length);

		new PKCS7Padding().addPadding(dataMain, data.length);

		return CryptoUtils.encrypt((byte) 3, (byte) 1, key, null, dataMain).getData();
	}

	@SneakyThrows
	private static byte[] runCipher(final boolean encryptMode, final byte[] key, final byte[] data, final byte mode, final byte[] vector) {
		final CryptoResult result = encryptMode ?
				CryptoUtils.encrypt((byte) 3, mode, key, vector, data) :
				CryptoUtils.decrypt((byte) 3, mode, key, vector, data);
				// Result OK?
				if (result.getCode() != 0) {
					throw new Exception("" + (result.getCode()));
				}
				return result.getData();
	}

	/**
	 * Ciphers the data.
	 * @param forward true to encrypt, false to decrypt.
	 * @param key the key used for ciphering.
	 * @param data the data.
	 * @param encryptionVersion the cipher mode.
	 * @return : the ciphered or deciphered data.
	 */
	public static byte[] cipher(boolean forward, byte[] key, byte[] data, byte encryptionVersion) {		
		return runCipher(forward, key, data, encryptionVersion, null);
	}

	public static String cipherSecret(final boolean forward,
			final ActivationMessage message, final byte[] key) {
		// Cipher operations
		String result = null;
		if (message.flagged && forward || (!message.flagged && !forward)) {
			result = message.secret;
		} else {
			final byte[] realSn = CryptoUtils.hexDecode(message.activationCode);
			final byte[] vector = new byte[16];
			System.arraycopy(realSn, 0, vector, 0, realSn.length);
			result = CryptoUtils.toHex(runCipher(forward, key, CryptoUtils.hexDecode(message.secret), (byte) 4, vector));
		}
		return result;
	}

	public static void verifyChecksum(final ActivationMessage message, final byte[] key) throws ProtocolException {
		if (message.revision != 0) {
			final String computedChecksum = computeChecksum(message, key);
			if (message.extra.compareTo(computedChecksum) != 0) {
				throw new ProtocolException(-4071);
			}
		}
	}

	public static String computeChecksum(final ActivationMessage message, final byte[] key) {
		final byte[] toHash = CryptoUtils.hexDecode(message.spare);
		final byte[] hash = new byte[toHash.length - 8];
		System.arraycopy(toHash, 0, hash, 0, hash.length);
		final HMac mac = new HMac(new SHA256Digest());
		final byte[] result = new byte[mac.getMacSize()];
		mac.init(new KeyParameter(key));
		mac.update(hash, 0, hash.length);
		mac.doFinal(result, 0);

		// truncate to 64 bits
		final byte[] mac64 = new byte[8];
		System.arraycopy(result, 0, mac64, 0, 8);

		return CryptoUtils.toHex(mac64);
	}

	public static void applyPolicy(final byte[] buffer, final byte[] policy) throws ProtocolException {
		if (CryptoUtils.isAllZero(policy)) {
			return;
		}
		if (policy.length < 2) {
			throw new ProtocolException(-4003);
		}
		ParamEntry main;
		final ParamTable modifiers;
		modifiers = new ParamTable();
		main = modifiers.main;
		decodeParam(main, policy[1]);

		modifiers.entries = new ParamEntry[policy.length - 2];

		for (int i = 0; i < modifiers.entries.length; i++) {
			modifiers.entries[i] = new ParamEntry();
			decodeParam(modifiers.entries[i], policy[i + 2]);
		}

		ActivationMessage.verifyHeader(buffer);

		// Verify the version
		if (buffer[1] != 8) {
			throw new ProtocolException(-4003);
		}

		// Verify the length
		int length = ((buffer[2] & 0xff) << 8) + (buffer[3] & 0xff);

		if (length != buffer.length - 4) {
			throw new ProtocolException(-4002);
		}

		// Verify that the buffer is not empty
		if (CryptoUtils.isAllZero(buffer)) {
			return;
		}

		// Parse the application instance
		boolean useMain = false;
		byte index = 9;
		byte tlv;
		int len;
		int pos = 4;
		while (pos < buffer.length) {
			// Parse an entry
			tlv = buffer[pos++];

			if (pos >= buffer.length) {
				throw new ProtocolException(-4003);
			}

			len = buffer[pos++] & 0xff;

			if (pos >= buffer.length) {
				throw new ProtocolException(-4003);
			}

			// Verify the length
			if (pos + len > buffer.length) {
				throw new ProtocolException(-4003);
			}

			if (tlv == 61) {
				useMain = true;
				continue;
			}
			else if (tlv == 17) {
				useMain = false;
				continue;
			}
			else if (tlv == 20) {
				index = buffer[pos++];
				continue;
			}
			else if (tlv != 41 && tlv != 43) {
				pos += len;
				continue;
			}

			// Tags 41 and 43 take their value from the matching policy entry; without one the value
			// is kept and skipped
			if (useMain) {
				main = modifiers.main;
			}
			else {
				if (index < 1 || index > modifiers.entries.length) {
					main = null;
				} else {
					main = modifiers.entries[index - 1];
				}
			}

			if (main != null) {
				if (tlv == 41) {
					buffer[pos++] = main.index;
				}
				else {
					buffer[pos++] = (byte) ((main.flag) ? 0x01 : 0x0);
				}
			}
			else {
				pos += len;
			}
		}
	}

	private static void decodeParam(final ParamEntry main, final byte b) {
		main.index = (byte) (((b >> 4) & 0xf) + 1);
		main.flag = ((b & 0xf) == 1);
	}
}
