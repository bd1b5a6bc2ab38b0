package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CryptoUtilsTest {
	private static byte[] roundTrip(int algorithm, int mode, byte key[], byte iv[], byte data[]) {
		CryptoResult enc = CryptoUtils.encrypt((byte) algorithm, (byte) mode, key, iv, data);
		assertEquals(0, enc.getCode());
		assertFalse(Arrays.equals(data, enc.getData()));
		CryptoResult dec = CryptoUtils.decrypt((byte) algorithm, (byte) mode, key, iv, enc.getData());
		assertEquals(0, dec.getCode());
		assertArrayEquals(data, dec.getData());
		return enc.getData();
	}

	@Test
	public void encryptThenDecryptGivesTheDataBack() {
		// AES-128-CBC, NIST SP 800-38A F.2.1 (first block)
		byte cbc[] = roundTrip(3, 2, CryptoUtils.hexDecode("2B7E151628AED2A6ABF7158809CF4F3C"),
				CryptoUtils.hexDecode("000102030405060708090A0B0C0D0E0F"), CryptoUtils.hexDecode("6BC1BEE22E409F96E93D7E117393172A"));
		assertEquals("7649ABAC8119B246CEE98E9B12E9197D", CryptoUtils.toHex(cbc));
		// 3DES with a two-part key, CBC
		roundTrip(2, 2, CryptoUtils.hexDecode("0123456789ABCDEFFEDCBA9876543210"), new byte[8], "sixteen bytes!!!".getBytes(StandardCharsets.UTF_8));
		// the stream mode takes any length, with or without an IV
		byte odd[] = "thirteen byte".getBytes(StandardCharsets.UTF_8);
		byte key[] = CryptoUtils.hexDecode("000102030405060708090A0B0C0D0E0F1011121314151617");
		assertEquals(odd.length, roundTrip(3, 3, key, null, odd).length);
		roundTrip(3, 3, key, CryptoUtils.hexDecode("0F0E0D0C0B0A09080706050403020100"), odd);
	}

	@Test
	public void wrongKeyLengthGivesItsCode() {
		CryptoResult result = CryptoUtils.encrypt((byte) 3, (byte) 2, new byte[15], new byte[16], new byte[16]);
		assertEquals(-4204, result.getCode());
		assertNull(result.getData());
	}

	@Test
	public void hashMatchesPublishedVectors() {
		byte abc[] = "abc".getBytes(StandardCharsets.US_ASCII);
		assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
				CryptoUtils.toHex(CryptoUtils.digest((byte) 3, abc).getData()));
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", CryptoUtils.toHex(CryptoUtils.digest((byte) 2, abc).getData()));
	}

	@Test
	public void keyDerivationIsStableAndSaltDependent() {
		byte pwd[] = "1234".getBytes(StandardCharsets.UTF_8);
		byte first[] = CryptoUtils.deriveKey((byte) 0, pwd, "salt-1".getBytes(StandardCharsets.UTF_8), 1024, 16).getData();
		assertEquals(16, first.length);
		assertArrayEquals(first, CryptoUtils.deriveKey((byte) 0, pwd, "salt-1".getBytes(StandardCharsets.UTF_8), 1024, 16).getData());
		assertFalse(Arrays.equals(first, CryptoUtils.deriveKey((byte) 0, pwd, "salt-2".getBytes(StandardCharsets.UTF_8), 1024, 16).getData()));
	}

	@Test
	public void encodedRecordDecodesToTheSameRecord() {
		for (int revision : new int[] { 0x11, 0x05 }) {
			ProfileRecord record = new ProfileRecord();
			record.category = 9;
			record.kind = 33;
			record.revision = (byte) revision;
			record.serialNumber = "Z&%0012345";
			record.activationCode = "0123456789ABCDEF";
			record.secret = "A1B2C3";
			record.extra = revision == 0x11 ? "FEDCBA9876543210" : null;
			String text = ProfileRecord.encode(record).getText();

			ProfileRecord decoded = CryptoUtils.decodeRecord(text).getProfile();
			assertEquals(Arrays.asList(record.category, record.kind, record.revision, record.serialNumber, record.activationCode, record.secret, record.extra),
					Arrays.asList(decoded.category, decoded.kind, decoded.revision, decoded.serialNumber, decoded.activationCode, decoded.secret, decoded.extra));
			assertEquals(text, decoded.spare);
		}
	}

	@Test
	public void badRecordTextsGiveTheirCodes() {
		assertEquals(-4213, CryptoUtils.decodeRecord(null).getCode());
		assertEquals(-4214, CryptoUtils.decodeRecord("0005004400BC61").getCode());
		assertEquals(-4215, CryptoUtils.decodeRecord("0005004400BC610123456789ABCDEFXY").getCode());
	}
}
