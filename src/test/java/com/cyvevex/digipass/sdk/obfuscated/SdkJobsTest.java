package com.cyvevex.digipass.sdk.obfuscated;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Properties;

import org.junit.Test;

import unnamed.ActivationMessage;
import unnamed.ActivationResult;
import unnamed.ByteDataResult;
import unnamed.CryptoUtils;
import unnamed.LabeledDataResult;
import unnamed.ProfileRecord;
import unnamed.MessageResult;
import unnamed.ResponseResult;

/** The SDK jobs through their public calls, on the vectors in vectors.properties. */
public class SdkJobsTest {
	static final Properties V = new Properties();
	static final String FP = "device-fingerprint", PWD = "1234";
	static {
		try {
			V.load(SdkJobsTest.class.getResourceAsStream("vectors.properties"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	static final String SV_HEX = V.getProperty("staticVector"), CODE = V.getProperty("activationCode");
	static final byte[] SV = CryptoUtils.hexDecode(SV_HEX);

	static ByteDataResult activate(String serial, String code, String password) {
		return ActivationProcessor.activate(SV_HEX, serial, code, null, null, password, null, false, false, FP, null);
	}

	static byte[] activated() {
		ByteDataResult r = activate(V.getProperty("serial"), CODE, PWD);
		assertEquals(0, r.getCode());
		return r.getData();
	}

	static ActivationResult otp(byte[] dv, long shift, int field, String password, String... inputs) {
		return OtpEngine.generateCode(SV, dv, shift, field, password, null, false, null, false, inputs, inputs.length > 0, FP, null, false, (byte) 0, false);
	}

	/** Seconds to add so that the clock stands in the middle of a 32-second step. */
	static long midStep() {
		return 16 - System.currentTimeMillis() / 1000 % 32;
	}

	@Test
	public void offlineActivation() {
		ByteDataResult r = activate(V.getProperty("serial"), CODE, PWD);
		assertEquals(0, r.getCode());
		assertArrayEquals(SV, r.getActivationCode());
		assertEquals(139, r.getData().length);
		assertFalse(java.util.Arrays.equals(r.getData(), activate(V.getProperty("serial"), CODE, "9876").getData()));
		String badCheck = CODE.substring(0, 20) + (char) ('0' + (CODE.charAt(20) - '0' + 1) % 10);
		assertEquals(-4023, activate(V.getProperty("serial"), badCheck, PWD).getCode());
		assertEquals(-4012, activate(V.getProperty("serial"), CODE.substring(1), PWD).getCode());
		assertEquals(-4010, activate("123456", CODE, PWD).getCode());
	}

	@Test
	public void otpChallengeResponseAndSignature() {
		byte[] dv = activated();
		long shift = midStep();
		ActivationResult a = otp(dv, shift, 1, PWD);
		assertEquals(0, a.getCode());
		assertTrue(a.getOtp().matches("\\d{6}"));
		assertEquals(a.getOtp(), otp(dv, shift, 1, PWD).getOtp());
		assertNotEquals(a.getOtp(), otp(dv, shift + 32, 1, PWD).getOtp());
		String cr = otp(dv, 0, 2, PWD, "1234").getOtp();
		assertTrue(cr.matches("\\d{9}"));
		assertNotEquals(cr, otp(dv, 0, 2, PWD, "5678").getOtp());
		String sig = otp(dv, 0, 3, PWD, "1234", "5678").getOtp();
		assertTrue(sig.matches("\\d{8}"));
		assertNotEquals(sig, otp(dv, 0, 3, PWD, "1234", "5679").getOtp());
		assertEquals(-4032, otp(dv, 0, 9, PWD).getCode());
		assertEquals(-4039, otp(dv, 0, 2, PWD, "123456789").getCode());
	}

	/** Field 2 with the MAC step at its end, field 3 chaining a case-sensitive header of any length. */
	@Test
	public void macAndCaseSensitiveFieldsGiveCodes() {
		String sv = SV_HEX.replace("240F01003000", "240F01003C00").replace("240F01200002", "240F01200003");
		ByteDataResult r = ActivationProcessor.activate(sv, V.getProperty("serial"), CODE, null, null, PWD, null, false, false, FP, null);
		assertEquals(0, r.getCode());
		byte[] macSv = CryptoUtils.hexDecode(sv), dv = r.getData();
		for (String[] inputs : new String[][] { { "1234" }, { "1234", "5678" } }) {
			ActivationResult code = OtpEngine.generateCode(macSv, dv, 0, inputs.length + 1, PWD, null, false, null, false, inputs, true, FP, null, false, (byte) 0, false);
			assertEquals("field " + (inputs.length + 1), 0, code.getCode());
		}
	}

	@Test
	public void wrongPasswordsLockTheInstance() {
		byte[] dv = activated();
		for (int left = 2; left > 0; left--) {
			ActivationResult r = otp(dv, 0, 1, "0000");
			assertEquals(-4026, r.getCode());
			assertEquals(left, r.getOffset());
			dv = r.getData();
		}
		ActivationResult r = otp(dv, 0, 1, "0000");
		assertEquals(-4027, r.getCode());
		assertEquals(-4031, otp(r.getData(), 0, 1, PWD).getCode());
	}

	@Test
	public void hostResponse() {
		byte[] dv = activated();
		ResponseResult r = OtpEngine.generateResponse(SV, dv, 0, 2, PWD, null, false, "1234", FP);
		assertEquals(0, r.getCode());
		assertTrue(r.getResponse().matches("\\d{15}"));
		assertNotEquals(r.getResponse(), OtpEngine.generateResponse(SV, dv, 0, 2, PWD, null, false, "5678", FP).getResponse());
		assertEquals(-4035, OtpEngine.generateResponse(SV, dv, 0, 2, PWD, null, false, "123456789", FP).getCode());
	}

	/** A secure-channel message as the server sends it, read back through fetchSettings. */
	static ActivationMessage message(int kind, int revision, byte[] secret, String nonce) {
		ProfileRecord p = new ProfileRecord();
		p.kind = (byte) kind;
		p.revision = (byte) revision;
		p.serialNumber = "ABC1234567";
		p.activationCode = nonce;
		p.secret = CryptoUtils.toHex(secret);
		p.extra = "0000000000000000";
		MessageResult r = ActivationProcessor.fetchSettings(ProfileRecord.encode(p).getText());
		assertEquals(0, r.getCode());
		assertEquals(p.secret, r.getResponse().secret);
		return r.getResponse();
	}

	@Test
	public void secondDeviceActivationAuthenticationAndSignature() throws Exception {
		assertEquals(-4068, ActivationProcessor.fetchSettings("12").getCode());
		byte[] session = CryptoUtils.hexDecode("5A5A5A5A0102030405060708090A0B0C"), fileKey = new byte[16];
		byte[] appKey = CodeConverter.copyRange(SV, 38, 16);
		byte[] sn = CryptoHelper.padAndEncrypt(CryptoHelper.cipher(true, new byte[16], appKey, (byte) 1), "ABC1234567".getBytes());
		byte[] secret = new byte[39];
		System.arraycopy(CryptoHelper.cipher(true, sn, session, (byte) 1), 0, secret, 17, 16);
		System.arraycopy(CryptoHelper.cipher(true, session, new byte[16], (byte) 1), 0, secret, 36, 3);
		LabeledDataResult a = DigipassProtocol.activate(message(0, 0, secret, "0011223344556677"), SV_HEX, FP, (byte) 0, 0);
		assertEquals(0, a.getCode());
		assertTrue(a.getLabel().matches("\\d{14}"));
		assertNotEquals(a.getLabel(), DigipassProtocol.activate(message(0, 0, secret, "8899AABBCCDDEEFF"), SV_HEX, FP, (byte) 0, 0).getLabel());
		// A version 2 message carries a policy: main and field 1 entries that keep their values;
		// the fields with no entry keep theirs too.
		byte[] withPolicy = java.util.Arrays.copyOf(secret, 42);
		withPolicy[0] = 2;
		withPolicy[40] = 0x21;
		withPolicy[41] = 0x50;
		assertEquals(a.getLabel(), DigipassProtocol.activate(message(0, 0, withPolicy, "0011223344556677"), SV_HEX, FP, (byte) 0, 0).getLabel());
		secret[37] ^= 1;
		assertEquals(-4074, DigipassProtocol.activate(message(0, 0, secret, "0011223344556677"), SV_HEX, FP, (byte) 0, 0).getCode());

		ActivationProcessor ap = ActivationMessage.parse(SV, a.getData());
		byte[] auth = new byte[22];
		auth[0] = 1;
		System.arraycopy(ActivationProcessor.computeValue(ap, ap.specialField, FP, false), 0, auth, 1, 4);
		System.arraycopy(CryptoHelper.cipher(true, session, fileKey, (byte) 1), 0, auth, 6, 16);
		ByteDataResult au = DigipassProtocol.authenticate(SV, a.getData(), message(1, 0, auth, "0011223344556677"), PWD, null, false, FP);
		assertEquals(0, au.getCode());
		auth[1] ^= 1;
		assertEquals(-4077, DigipassProtocol.authenticate(SV, a.getData(), message(1, 0, auth, "0011223344556677"), PWD, null, false, FP).getCode());

		ActivationResult g = DigipassProtocol.generateCode(SV, au.getData(), message(3, 1, new byte[] { 1, 2 }, "0011223344556677"), PWD, null, false, 0, 3, FP, (byte) 0, false);
		assertEquals(0, g.getCode());
		assertTrue(g.getOtp().matches("\\d{8}"));
		assertNotEquals(g.getOtp(), DigipassProtocol.generateCode(SV, au.getData(), message(3, 1, new byte[] { 1, 3 }, "0011223344556677"), PWD, null, false, 0, 3, FP, (byte) 0, false).getOtp());
		assertEquals(-4085, DigipassProtocol.generateCode(SV, au.getData(), message(3, 0, new byte[] { 1, 2 }, "0011223344556677"), PWD, null, false, 0, 3, FP, (byte) 0, false).getCode());
	}
}
