/*
 * Holds a profile's fields and packs them into one uppercase hex string. encode checks each field
 * in turn, appending its hex form to a shared buffer, and stops at the first failure with that
 * field's negative code; any other exception becomes -4299 with its cause. Output is the 4-char
 * header, 10 serial chars from encodePrefix and encodeSuffix, the 16-char activation code, the
 * secret and, for revisions 0x01 and 0x11, a 16-char extra field.
 */
package unnamed;

public class ProfileRecord {
	public byte category;
	public byte kind;
	public byte revision;
	public String serialNumber;
	public String activationCode;
	public String secret;
	public String extra;
	public String spare;
	public boolean flagged;

	public static StringResult encode(ProfileRecord record) {
		StringResult result;

		try {
			if (record == null) {
				throw new CryptoException(-4213);
			}

			StringBuffer rawResult = new StringBuffer();

			// Byte fields are signed, so negatives are rejected along with values too wide for
			// their bit field.
			if (record.category < 0 || record.category > 15) {
				throw new CryptoException(-4216);
			}

			if (record.kind < 0 || record.kind > 63) {
				throw new CryptoException(-4217);
			}

			if (record.revision < 0 || record.revision > 63) {
				throw new CryptoException(-4218);
			}

			// Category fills the top 4 bits, kind the next 6 and revision the low 6: category 1,
			// kind 2, revision 3 gives 4096 + 128 + 3 = 0x1083, written "1083".
			int header = (record.category << 12) + (record.kind << 6) + record.revision;
			byte bytes[] = new byte[2];
			bytes[0] = (byte)(header >> 8);
			bytes[1] = (byte)header;
			rawResult.append(CryptoUtils.toHex(bytes));

			String serialNumber = record.serialNumber;

			if (serialNumber == null) {
				throw new CryptoException(-4219);
			}

			if (serialNumber.length() != 10) {
				throw new CryptoException(-4220);
			}

			encodePrefix(serialNumber, rawResult);
			encodeSuffix(serialNumber, rawResult);

			String activationCode = record.activationCode;

			if (activationCode == null) {
				throw new CryptoException(-4222);
			}

			if (activationCode.length() != 16) {
				throw new CryptoException(-4223);
			}

			if (!CryptoUtils.isHex(activationCode)) {
				throw new CryptoException(-4224);
			}

			rawResult.append(activationCode);

			String secret = record.secret;

			if (secret == null) {
				throw new CryptoException(-4225);
			}

			// Even length from 2 to 1024 keeps the secret to whole bytes.
			if (secret.length() == 0 || secret.length() > 1024 || secret.length() % 2 != 0) {
				throw new CryptoException(-4226);
			}

			if (!CryptoUtils.isHex(secret)) {
				throw new CryptoException(-4227);
			}

			rawResult.append(secret);

			byte revision = record.revision;
			if (revision == 0x01 || revision == 0x11) {
				String extra = record.extra;

				if (extra == null) {
					throw new CryptoException(-4228);
				}

				if (extra.length() != 16) {
					throw new CryptoException(-4229);
				}

				if (!CryptoUtils.isHex(extra)) {
					throw new CryptoException(-4230);
				}

				rawResult.append(extra);
			}

			// Uppercasing normalises Integer.toHexString's lowercase output and any lowercase hex
			// from the caller.
			String finalResult = rawResult.toString().toUpperCase();
			result = new StringResult(0, finalResult);
		}
		catch (CryptoException e) {
			result = new StringResult(e.getErrorCode());
		}
		catch (Exception e) {
			result = new StringResult(-4299, e);
		}

		return result;
	}

	/**
	 * "ABC" has indexes 10, 11 and 12, so 10*1600 + 11*40 + 12 = 16452 = 0x4044; the maximum 63999
	 * is 0xF9FF and fits four chars.
	 */
	private static void encodePrefix(String serialNumber, StringBuffer rawResult) throws CryptoException {
		String letters = serialNumber.substring(0, 3);
		char first = letters.charAt(0);
		char second = letters.charAt(1);
		char third = letters.charAt(2);

		String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%";
		int firstIndex = alphabet.indexOf(first);
		int secondIndex = alphabet.indexOf(second);
		int thirdIndex = alphabet.indexOf(third);

		if (firstIndex == -1 || secondIndex == -1 || thirdIndex == -1) {
			throw new CryptoException(-4221);
		}

		// the three characters are read as a base-40 number
		int prefixValue = ((secondIndex * 40) + (firstIndex * 40 * 40)) + thirdIndex;
		String prefix = Integer.toHexString(prefixValue);
		StringBuffer finalPrefix = new StringBuffer(prefix);

		while (finalPrefix.length() < 4) {
			finalPrefix.insert(0, '0');
		}

		rawResult.append(finalPrefix.toString());
	}

	/**
	 * The seven digits become six hex chars: 1234567 is 12d687, and the maximum 9999999 is
	 * 0x98967F.
	 */
	private static void encodeSuffix(String serialNumber, StringBuffer rawResult) throws CryptoException {
		String digits = serialNumber.substring(3);

		if (!CryptoUtils.isDecimal(digits)) {
			throw new CryptoException(-4221);
		}

		int suffixValue = Integer.parseInt(digits);
		String suffix = Integer.toHexString(suffixValue);
		StringBuffer finalSuffix = new StringBuffer(suffix);

		while (finalSuffix.length() < 6) {
			finalSuffix.insert(0, '0');
		}

		rawResult.append(finalSuffix.toString());
	}
}
