/*
 * Static helpers on Bouncy Castle for string checks, hex conversion, hashing, HMAC, key
 * derivation, random bytes and block ciphers. The cryptographic methods return a CryptoResult with
 * code 0 and output bytes on success, or a negative code, instead of throwing. encrypt and decrypt
 * reach transform only after validateParams returns 0, and transform's failures arrive as a
 * CryptoException whose code is copied into the result. Byte codes select algorithms: 1 DES, 2
 * triple DES, 3 AES; modes 1 plain block, 2 CBC, 3 CFB, 4 counter.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public final class CryptoUtils {
	/**
	 * decryptFixed copies the four key parts, in order, into bytes 0-7, 8-15, 16-23 and 24-31 of a
	 * 32-byte AES key.
	 */
	private static final byte keyPart1[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static final byte keyPart2[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static final byte keyPart3[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static final byte keyPart4[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static final byte ivPart1[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static final byte ivPart2[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Returns true only if every char is an ASCII digit; null or empty also yields true, so
	 * callers needing content must check length themselves.
	 */
	public static boolean isDecimal(String str) {
		boolean result = false;
		if (!isEmpty(str)) {
			for (int i = 0; i < str.length(); ++i) {
				char c = str.charAt(i);

				if (c < 0x30 || c > 0x39) {
					return result;
				}
			}

			result = true;
		}
		else {
			result = true;
		}

		return result;
	}

	/**
	 * Accepts 0-9, A-F and a-f; null or empty also returns true.
	 */
	public static boolean isHex(String str) {
		boolean result = false;
		if (!isEmpty(str)) {
			for (int i = 0; i < str.length(); ++i) {
				char c = str.charAt(i);

				if (
						(c < 0x30 || c > 0x39) &&
						(c < 0x41 || c > 0x46) &&
						(c < 0x61 || c > 0x66)
				) {
					return result;
				}
			}

			result = true;
		}
		else {
			result = true;
		}

		return result;
	}

	public static boolean isAlphanumeric(String str) {
		boolean result = false;
		if (!isEmpty(str)) {
			for (int i = 0; i < str.length(); ++i) {
				char c = str.charAt(i);

				if (
						(c < 0x30 || c > 0x39) &&
						(c < 0x41 || c > 0x5a) &&
						(c < 0x61 || c > 0x7a)
				) {
					return result;
				}
			}

			result = true;
		}
		else {
			result = true;
		}

		return result;
	}

	/**
	 * A null or zero-length array also counts as all zero.
	 */
	public static boolean isAllZero(byte data[]) {
		boolean result = false;
		if (data != null && data.length != 0) {
			for (int i = 0; i < data.length; ++i) {
				if (data[i] != 0) {
					return result;
				}
			}

			result = true;
		}
		else {
			result = true;
		}

		return result;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Zeroes the caller's array in place; null is ignored.
	 */
	public static void clear(byte data[]) {
		if (data != null) {
			for (int i = 0; i < data.length; ++i) {
				data[i] = 0;
			}
		}
	}

	/**
	 * Masks each byte with 0xff so negative bytes map to 0-255, then pads one-digit values: {0x0A,
	 * (byte)0xFF} gives "0AFF".
	 */
	public static String toHex(byte arr[]) {
		String result;

		if (arr == null) {
			result = null;
		}
		else {
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < arr.length; ++i) {
				String byteHex = Integer.toHexString(arr[i] & 0xff);

				if (byteHex.length() == 1) {
					sb.append('0');
				}

				sb.append(byteHex);
			}

			result = sb.toString().toUpperCase();
		}

		return result;
	}

	/**
	 * Writes hex.length()/2 bytes from offset and returns that count; an odd trailing char is
	 * dropped. For "1F", 1 shifted left 4 is 16, plus 15 gives 31.
	 */
	public static int hexDecodeInto(String hex, byte dst[], int offset) {
		int count = hex.length() / 2;

		for (int j = 0; j < count; ++j) {
			dst[j + offset] = (byte)((hexDigitValue(hex.charAt(j << 1)) << 4) + hexDigitValue(hex.charAt((j << 1) + 1)));
		}

		return count;
	}

	public static byte[] hexDecode(String hex) {
		byte result[];

		if (hex == null) {
			result = null;
		}
		else {
			result = new byte[hex.length() / 2];
			hexDecodeInto(hex, result, 0);
		}

		return result;
	}

	/**
	 * Tests lowercase first because 'a' > 'A' > '0' in ASCII: 'c' and 'C' give 12, '7' gives 7; c
	 * is assumed to be a hex digit.
	 */
	private static byte hexDigitValue(char c) {
		byte result;

		if (c >= 'a') {
			result = (byte)((c - 'a') + 10);
		}
		else if (c >= 'A') {
			result = (byte)((c - 'A') + 10);
		}
		else {
			result = (byte)(c - '0');
		}

		return result;
	}

	/**
	 * Only code 1 reaches the default MD5 branch; outputs are 16, 20 or 32 bytes for MD5, SHA-1
	 * and SHA-256.
	 */
	public static CryptoResult digest(byte algorithm, byte data[]) {
		CryptoResult result;

		if (data == null) {
			result = new CryptoResult(-4205);
		}
		else if (
				algorithm != 1 &&
				algorithm != 2 &&
				algorithm != 3
		) {
			result = new CryptoResult(-4201);
		}
		else {
			Digest digest;

			switch (algorithm) {
			case 2:
				digest = new SHA1Digest();
				break;

			case 3:
				digest = new SHA256Digest();
				break;

			default:
				digest = new MD5Digest();
				break;
			}

			byte outbuf[] = new byte[digest.getDigestSize()];
			digest.update(data, 0, data.length);
			digest.doFinal(outbuf, 0);
			result = new CryptoResult(0, outbuf);
		}

		return result;
	}

	/**
	 * HMAC over SHA-256 gives 32 bytes; null data (-4205) is reported before a null key (-4203).
	 */
	public static CryptoResult hmac(byte algorithm, byte data[], byte key[]) {
		CryptoResult result;

		if (data == null) {
			result = new CryptoResult(-4205);
		}
		else if (key == null) {
			result = new CryptoResult(-4203);
		}
		else {
			Digest digest = new SHA256Digest();
			HMac hmac = new HMac(digest);
			CipherParameters keyParam = new KeyParameter(key);
			hmac.init(keyParam);

			byte outbuf[] = new byte[digest.getDigestSize()];
			hmac.update(data, 0, data.length);
			hmac.doFinal(outbuf, 0);
			result = new CryptoResult(0, outbuf);
		}

		return result;
	}

	/**
	 * Checks run in order (null password -4210, null salt -4211, count below 1 -4212, zero length
	 * -4209) before Pbkdf2.generate supplies the key.
	 */
	public static CryptoResult deriveKey(byte algorithm, byte password[], byte salt[], int iterationCount, int keyLength) {
		CryptoResult result;

		if (password == null) {
			result = new CryptoResult(-4210);
		}
		else if (salt == null) {
			result = new CryptoResult(-4211);
		}
		else if (iterationCount <= 0) {
			result = new CryptoResult(-4212);
		}
		else if (keyLength == 0) {
			result = new CryptoResult(-4209);
		}
		else {
			byte key[] = (new Pbkdf2()).generate(password, salt, iterationCount, keyLength);
			result = new CryptoResult(0, key);
		}

		return result;
	}

	/**
	 * A non-zero validation code returns before any cipher is built; decrypt follows the same path
	 * with the direction flag false.
	 */
	public static CryptoResult encrypt(byte algorithm, byte mode, byte key[], byte iv[], byte data[]) {
		CryptoResult result;
		int errorCode = validateParams(algorithm, mode, key, iv, data);

		if (errorCode != 0) {
			result = new CryptoResult(errorCode);
		}
		else {
			try {
				byte outbuf[] = transform(true, algorithm, mode, key, iv, data);
				result = new CryptoResult(errorCode, outbuf);
			}
			catch (CryptoException e) {
				result = new CryptoResult(e.getErrorCode());
			}
		}

		return result;
	}

	public static CryptoResult decrypt(byte algorithm, byte mode, byte key[], byte iv[], byte data[]) {
		CryptoResult result;
		int errorCode = validateParams(algorithm, mode, key, iv, data);

		if (errorCode != 0) {
			result = new CryptoResult(errorCode);
		}
		else {
			try {
				byte outbuf[] = transform(false, algorithm, mode, key, iv, data);
				result = new CryptoResult(errorCode, outbuf);
			}
			catch (CryptoException e) {
				result = new CryptoResult(e.getErrorCode());
			}
		}

		return result;
	}

	/**
	 * Returns 0 or the first failing code, checked in order: null key, null data, algorithm, mode,
	 * key length, block alignment, IV length, then missing IV in mode 4. AES in CBC with 20 bytes
	 * fails with -4206 because 20 % 16 is 4.
	 */
	private static int validateParams(byte algorithm, byte mode, byte key[], byte iv[], byte data[]) {
		// returned when the data length is not a multiple of the block size
		int errorCode = -4206;
		if (key == null) {
			errorCode = -4203;
		}
		else if (data == null) {
			errorCode = -4205;
		}
		else if (
				algorithm != 1 &&
				algorithm != 2 &&
				algorithm != 3
		) {
			errorCode = -4201;
		}
		else if (
				mode != 1 &&
				mode != 2 &&
				mode != 3 &&
				mode != 4
		) {
			errorCode = -4202;
		}
		else {
			switch (algorithm) {
			case 1:
				if (key.length != 8) {
					return -4204;
				}

				// Only modes 1 and 2 need whole blocks; CFB and counter modes may end on a partial
				// block.
				if (mode != 3 && mode != 4 && data.length % 8 != 0) {
					return errorCode;
				}

				// A supplied IV must equal the block size; a null IV passes here.
				if ((mode == 2 || mode == 4 || mode == 3) && iv != null && iv.length != 8) {
					return -4207;
				}
				break;

			case 2:
				// Triple DES takes a 16- or 24-byte key with 8-byte blocks, while AES below takes
				// 16, 24 or 32 bytes with 16-byte blocks.
				if (key.length != 16 && key.length != 24) {
					return -4204;
				}

				if (mode != 3 && mode != 4 && data.length % 8 != 0) {
					return errorCode;
				}

				if ((mode == 2 || mode == 4 || mode == 3) && iv != null && iv.length != 8) {
					return -4207;
				}
				break;

			default:
				if (key.length != 16 && key.length != 24 && key.length != 32) {
					return -4204;
				}

				if (mode != 3 && mode != 4 && data.length % 16 != 0) {
					return errorCode;
				}

				if ((mode == 2 || mode == 4 || mode == 3) && iv != null && iv.length != 16) {
					return -4207;
				}
				break;
			}

			// mode 4 cannot run without an IV
			if (mode == 4 && iv == null) {
				errorCode = -4232;
			}
			else {
				errorCode = 0;
			}
		}

		return errorCode;
	}

	/**
	 * Builds the engine, wraps it in the mode and runs the data through a BufferedBlockCipher
	 * without padding, so the output is exactly data.length bytes.
	 */
	private static byte[] transform(boolean encrypt, byte algorithm, byte mode, byte key[], byte iv[], byte data[]) throws CryptoException {
		BlockCipher engine;

		switch (algorithm) {
		case 1:
			engine = new DESEngine();
			break;

		case 2:
			engine = new DESedeEngine();
			break;

		default:
			engine = new AESEngine();
			break;
		}

		switch (mode) {
		case 2:
			engine = new CBCBlockCipher(engine);
			break;

		case 3:
			// Feedback width is the full block in bits: 64 for DES, 128 for AES.
			engine = new CFBBlockCipher(engine, 8 * engine.getBlockSize());
			break;

		case 4:
			engine = new SICBlockCipher(engine);
			break;

		default:
			break;
		}

		CipherParameters keyParam = new KeyParameter(key);
		CipherParameters params;

		// Mode 1 takes no IV; modes 2 and 3 with a null IV get the key alone.
		if (iv == null || mode == 1) {
			params = keyParam;
		}
		else {
			params = new ParametersWithIV(keyParam, iv);
		}

		byte outbuf[] = new byte[data.length];
		BufferedBlockCipher cipher = new BufferedBlockCipher(engine);
		cipher.init(encrypt, params);
		int len = cipher.processBytes(data, 0, data.length, outbuf, 0);

		try {
			// Flushes buffered final bytes after the len already written; any failure here becomes
			// -4299.
			cipher.doFinal(outbuf, len);
		}
		catch (Exception e) {
			throw new CryptoException(-4299, e);
		}

		return outbuf;
	}

	public static ProfileResult decodeRecord(String record) {
		return android.support.v4.app.AppHelpers.decodeRecord(record);
	}

	/**
	 * Decrypts hex input with AES in counter mode using the assembled key and IV, returning null
	 * on any non-zero code, such as -4205 when null input makes hexDecode return null.
	 */
	public static String decryptFixed(String hexCiphertext) {
		String result = null;
		byte key[] = new byte[32];
		System.arraycopy(keyPart1, 0, key, 0, 8);
		System.arraycopy(keyPart2, 0, key, 8, 8);
		System.arraycopy(keyPart3, 0, key, 16, 8);
		System.arraycopy(keyPart4, 0, key, 24, 8);

		byte iv[] = new byte[16];
		System.arraycopy(ivPart1, 0, iv, 0, 8);
		System.arraycopy(ivPart2, 0, iv, 8, 8);

		CryptoResult apiResult = decrypt((byte) 3, (byte) 4, key, iv, hexDecode(hexCiphertext));

		if (apiResult.getCode() == 0) {
			try {
				// Every Java platform must support UTF-8, so this decode does not throw
				// UnsupportedEncodingException.
				result = new String(apiResult.getData(), "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
			}
		}

		return result;
	}

	public static CryptoResult processChallenge(
			ByteTable randomizationTable,
			byte[][][][] tab0,
			byte[][][][] tab1,
			byte[][][][][] tab2,
			byte[][][][][] tab3,
			byte[][][][][][] exttab2,
			byte[][][][][] exttab0,
			byte[][][][][][] exttab1,
			byte[][][][] extab0,
			byte[][][][][] extab1,
			ByteTable reorderingTable,
			byte[][][][] ftab,
			byte[] message
	) {
		return com.cyvevex.digipass.sdk.utils.utilities.obfuscated.ASN1StreamParser.encryptBlock(
				randomizationTable,
				tab0,
				tab1,
				tab2,
				tab3,
				exttab2,
				exttab0,
				exttab1,
				extab0,
				extab1,
				reorderingTable,
				ftab,
				message
		);
	}

	/**
	 * computeSignature and computeCheckValue make the same external encrypt call, so equal inputs
	 * give equal results.
	 */
	public static CryptoResult computeSignature(byte[] key, byte[] data) {
		return com.cyvevex.digipass.sdk.utils.utilities.obfuscated.ASN1StreamParser.encrypt(key, data);
	}

	public static CryptoResult computeCheckValue(byte[] key, byte[] data) {
		return com.cyvevex.digipass.sdk.utils.utilities.obfuscated.ASN1StreamParser.encrypt(key, data);
	}

	/**
	 * Zero or negative len returns -4209 without allocating.
	 */
	public static CryptoResult generateRandomBytes(int len) {
		CryptoResult result;

		if (len <= 0) {
			result = new CryptoResult(-4209);
		}
		else {
			byte outbuf[] = new byte[len];
			new SecureRandom().nextBytes(outbuf);
			result = new CryptoResult(0, outbuf);
		}

		return result;
	}
}
