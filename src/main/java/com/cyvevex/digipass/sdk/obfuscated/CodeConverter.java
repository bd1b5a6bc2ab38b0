/*
 * Holds a pair of strings, which OtpEngine fills with a code and its second part, alongside
 * stateless static helpers for hex characters, unsigned 32-bit big-endian packing and
 * bounds-checked array copies.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import unnamed.CryptoUtils;

public final class CodeConverter {
	String firstPart;
	String secondPart;

	public CodeConverter(String firstPart, String secondPart) {
		this.firstPart = firstPart;
		this.secondPart = secondPart;
	}

	/**
	 * 'b' (98) gives 98 - 97 + 10 = 11, and any character that is not a hex digit gives -1.
	 */
	public static byte hexDigitValue(byte c) {
		byte value = -1;
		if (c >= 48 && c <= 57) {
			value = (byte) (c - 48);
		} else if (c >= 97 && c <= 102) {
			value = (byte) (c - 97 + 10);
		} else if (c >= 65 && c <= 70) {
			value = (byte) (c - 65 + 10);
		}
		return value;
	}

	// Returns a string of hex value
	public static String decimalToHex(String data) {
		// Works from the right in ten-digit groups, and converts each group on its own. Full
		// groups become hex left-padded to eight digits, so "0000000255" gives "000000FF". A
		// leading shorter group is prepended unpadded. Non-digits make Long.parseLong throw
		// NumberFormatException.
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < data.length() / 10; i++) {
			int offset = data.length() - (i + 1) * 10;
			String hex = toHexString(Long.parseLong(data.substring(offset, offset + 10)));
			int k;
			for (k = 0; k < 8 - hex.length(); k++) {
				result.insert(0, '0');
			}
			result.insert(k, hex);
		}
		int remainder = data.length() % 10;
		if (remainder != 0) {
			result.insert(0, toHexString(Long.parseLong(data.substring(0, remainder))));
		}
		return result.toString();
	}

	public static long bytesToLong(byte[] source) {
		if (source == null) {
			throw new IllegalArgumentException(CryptoUtils.decryptFixed(
					"2FAF3C70775D2D5E8042DCF01FF07968CCD82B2585AD8BD0D5F8"));
		}
		// Reads four bytes big-endian and unsigned, giving 0..4294967295; {1, 2, 3, 4} gives
		// 16909060.
		if (source.length != 4) {
			throw new IllegalArgumentException(CryptoUtils.decryptFixed(
					"2FAF3C70775D2D5E8042DCF00FF86D6383C17E3494AD87C099A0"));
		}
		return ((long) (source[0] & 0xFF) << 24) + ((long) (source[1] & 0xFF) << 16)
				+ ((long) (source[2] & 0xFF) << 8) + (source[3] & 0xFF);
	}

	public static byte[] longToBytes(long value) {
		// Keeps only the low 32 bits, so 4294967296 becomes {0, 0, 0, 0}.
		byte[] result = new byte[4];
		result[0] = (byte) (value >> 24);
		result[1] = (byte) (value >> 16);
		result[2] = (byte) (value >> 8);
		result[3] = (byte) value;
		return result;
	}

	// Converts a long to an hex string
	private static String toHexString(long value) {
		// Writes uppercase hex from the end of the buffer, low nibble first. The unsigned shift
		// gives negative values 16 digits, and the do-while turns 0 into "0".
		int bufferSize = 64;
		int currentPos = bufferSize;
		char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G',
				'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };
		char[] tmpBuffer = new char[bufferSize];
		do {
			tmpBuffer[--currentPos] = digits[(int) (value & 0x000f)];
			value >>>= 4;
		} while (value != 0);
		return new String(tmpBuffer, currentPos, bufferSize - currentPos);
	}

	public static byte[] copyBytes(byte[] source) {
		byte[] result;
		if (source == null) {
			result = null;
		} else {
			result = new byte[source.length];
			System.arraycopy(source, 0, result, 0, source.length);
		}
		return result;
	}

	// Check if 'bitField' contains all the bits in 'bitMask'.
	public static boolean hasMask(long bitField, long bitMask) {
		if ((bitField & bitMask) == bitMask) {
			return true;
		}
		return false;
	}

	// Copies in a new array a portion of the source array.
	public static byte[] copyRange(byte[] source, int offset, int length) {
		// An empty source always fails because offset must be below its length. A length of 0 at a
		// valid offset gives an empty array.
		if (source == null) {
			throw new IllegalArgumentException(CryptoUtils.decryptFixed("24B83E746814280C8242D7B111F46363D1DF"));
		}
		if (offset < 0 || offset >= source.length) {
			throw new IllegalArgumentException(CryptoUtils.decryptFixed("24B83E746814280C8242D7B111F46363D1DF"));
		}
		if (length < 0 || offset + length > source.length) {
			throw new IllegalArgumentException(CryptoUtils.decryptFixed("24B83E746814280C8242D7B111F46363D1DF"));
		}
		byte[] result = new byte[length];
		System.arraycopy(source, offset, result, 0, length);
		return result;
	}

}
