package com.cyvevex.digipass.sdk.obfuscated;

import unnamed.ActivationMessage;
import unnamed.ResponseResult;
import unnamed.ActivationResult;
import unnamed.CryptoResult;
import unnamed.CryptoUtils;
import unnamed.ByteDataResult;
import unnamed.KeyConstants;
import unnamed.LabeledDataResult;
import unnamed.ProtocolException;
import unnamed.TextResult;
import unnamed.ChallengeResult;

/**
 * Digipass operations.
 */
public final class DigipassProtocol {

	/**
	 * AES key : first 4 bytes.
	 */
	private final static byte[] seedPart1 = new byte[] {(byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00 };

	/**
	 * AES key : 2nd  4 bytes.
	 */
	private final static byte[] seedPart2 = new byte[] {(byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00 };

	/**
	 * AES key : 3rd 4 bytes.
	 */
	private final static byte[] seedPart3 = new byte[] {(byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00 };
	
	/**
	 * AES key : last 4 bytes.
	 */
	private final static byte[] seedPart4 = new byte[] {(byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00 };


	/**
	 * Mode argument 1 of the cipher calls.
	 */
	private final static byte decodeCode = 1;

	/**
	 * Mode argument 2 of the cipher calls.
	 */
	private final static byte decodeFormat = 2;

	/**
	 * Activate a Digipass
	 * <p/>
	 * The transport key is taken from the activation message when the message carries one,
	 * otherwise it is decoded from <code>transportKey</code>.
	 *
	 * @param acMessage       the activation message.
	 * @param transportKey    hexadecimal transport key, or <code>null</code> if the activation message carries it.
	 * @param activationCode  the activation code.
	 * @param keyProtection   the key protection level (0 to 2).
	 * @param keyValidity     value passed on to the response generation.
	 * @return A <code>LabeledDataResult</code> containing a status code, the new state of the application instance,
	 * the transport key, the new application instance and the generated code.
	 */
	public static LabeledDataResult activate(ActivationMessage acMessage,
			String transportKey, String activationCode,
			byte keyProtection, long keyValidity) {

		try {
			ActivationProcessor appInstance = null;
			byte[] newAppInstance = null;
			String patternPin = null;
			
			if (acMessage == null)
				throw new ProtocolException(-4067);

			// Check the message kind
			if (acMessage.kind != 0)
				throw new ProtocolException(-4070);

			// Check the key protection
			if (keyProtection < 0 || keyProtection > 2)
				throw new ProtocolException(-4072);

			final ActivationHeader header = new ActivationHeader();
			final byte[] myBuffer = CryptoUtils.hexDecode(acMessage.secret);

			if (myBuffer == null || myBuffer.length < 39)
				throw new ProtocolException(-4003);
			
			// get Version
			byte version   = myBuffer[0];

			// Get nonce
			System.arraycopy(myBuffer, 17, header.nonce, 0, header.nonce.length);

			// Get check bytes
			System.arraycopy(myBuffer, 36, header.checkBytes, 0, header.checkBytes.length);

			if (version == 1) {
				header.keyData = new byte[myBuffer.length - 39];
				System.arraycopy(myBuffer, 39, header.keyData, 0, header.keyData.length);
			} else if (version == 2) {
				header.policyData = new byte[myBuffer.length - 39];
				System.arraycopy(myBuffer, 39, header.policyData, 0, header.policyData.length);
			}

			byte[] transportKeyBuffer = header.keyData;

			//Transport key is required 
			if (transportKey == null && transportKeyBuffer == null)
				throw new ProtocolException(-4001);

			//Error transport key in parameter and in activation message
			if (transportKey != null && transportKeyBuffer != null	&& !transportKey.equals(CryptoUtils.toHex(transportKeyBuffer)))
				throw new ProtocolException(-4073);

			if (transportKeyBuffer == null) {
				transportKeyBuffer = CryptoUtils.hexDecode(transportKey);
			}

			CryptoHelper.applyPolicy(transportKeyBuffer, header.policyData);
            
			appInstance = ActivationProcessor.createSession(transportKeyBuffer, null, acMessage.serialNumber.substring(3));

			if (!appInstance.settings.isFilled) {
				throw new ProtocolException(-4075);
			}

			appInstance.runtimeState.active = true;
            
			// **** AES Engine ***
			byte[] aes = null;
			byte[] sn;
			byte[] transportKeyAux = null;

			byte[] appKey = appInstance.settings.key;
			
			//whitebox algorithm
            if (appInstance.settings.useWhiteBox) {
            	KeyParameters parameterKeys = new KeyParameters();
            	CryptoResult whiteBoxResult = CryptoUtils.processChallenge(parameterKeys.getRandomizationTable(), parameterKeys.getTab0(), parameterKeys.getTab1(), parameterKeys.getTab2(), parameterKeys.getTab3(), parameterKeys.getExtTab2(), parameterKeys.getExtTab0(), parameterKeys.getExtTab1(), parameterKeys.getExTab0(), parameterKeys.getExTab1(), parameterKeys.getReorderingTable(), parameterKeys.getFTab(), appKey);
            	transportKeyAux = whiteBoxResult.getData();
			} else {
				// Build the AES Key
				aes = new byte[16];
				System.arraycopy(seedPart1, 0, aes, 0, 4);
				System.arraycopy(seedPart2, 0, aes, 4, 4);
				System.arraycopy(seedPart3, 0, aes, 8, 4);
				System.arraycopy(seedPart4, 0, aes, 12, 4);

				// Encrypt the application key with the AES key
				transportKeyAux = CryptoHelper.cipher(true, aes, appKey, decodeCode);

				CryptoUtils.clear(aes);
			}

			// Generate the new key downloaded
			sn = CryptoHelper.padAndEncrypt(transportKeyAux, appInstance.settings.serialNumber.getBytes());

			CryptoUtils.clear(transportKeyAux);

			appInstance.runtimeState.sessionKey = CryptoHelper.cipher(false, sn, header.nonce, decodeCode);

			CryptoUtils.clear(sn);

			// Encrypt a zero block with the session key
			byte[] checkBytes = new byte[16];
			sn = CryptoUtils.encrypt((byte) 3, decodeCode, appInstance.runtimeState.sessionKey, null, checkBytes).getData();

			byte[] aux = new byte[3];
			System.arraycopy(sn, 0, aux, 0, 3);

			// Verify the check bytes
			if (!org.bouncycastle.util.Arrays.areEqual(aux, header.checkBytes))
				throw new ProtocolException(-4074);

			// Derive the key from the activation code
			byte[] key = CryptoHelper.deriveKey(appInstance, activationCode);

			//MAC Key
			appInstance.runtimeState.macKey = CryptoHelper.cipher(true, key, appInstance.runtimeState.sessionKey, decodeFormat);

			CryptoUtils.clear(appInstance.runtimeState.sessionKey);

			// Set the platform
			appInstance.runtimeState.platform = detectPlatform(keyProtection);

			// Set the state
			appInstance.runtimeState.stage = 1;

			ResponseResult result = OtpEngine.generateResponse(transportKeyBuffer, ActivationMessage.encode(appInstance), keyValidity, 100, null, key, true, acMessage.activationCode, activationCode);

			//Delete the key
			CryptoUtils.clear(key);

			if (result.getCode() != 0) {
				throw new ProtocolException(result.getCode());
			}

			// Get the pattern pin
			patternPin = result.getResponse();

			//Set the state of the new appInstance
			appInstance = ActivationMessage.parse(transportKeyBuffer, result.getData());
			appInstance.runtimeState.stage = 4;

			newAppInstance = ActivationMessage.encode(appInstance);

			final LabeledDataResult response = new LabeledDataResult(0, appInstance.runtimeState.stage, transportKeyBuffer, newAppInstance, patternPin);
			appInstance.clearSecrets();
			return response;
		} catch (ProtocolException e) {
			return new LabeledDataResult(e.getCode());
		} catch (Exception e) {
			return new LabeledDataResult(-4999, e);
		}
	}

	/**
	 * Authenticate with a Digipass
	 * <p/>
	 * This method is used to authenticate with an digipass.
	 *
	 * @param applicationInstance    the application instance.
	 * @param transportKeyBytes      the raw transport key.
	 * @param acMessage       challenge activation message.
	 * @param patternPin        the pattern pin.
	 * @param challenge       not used.
	 * @param immediate       not used.
	 * @param activationCode  the activation code.
	 * @return A <code>ByteDataResult</code> containing a status code, the new state of the application after
	 *         authentication and an array of bytes containing the new application instance.
	 */
	public static ByteDataResult authenticate(byte[] applicationInstance,
                                             byte[] transportKeyBytes, ActivationMessage acMessage, String patternPin,
                                             byte[] challenge, boolean immediate, String activationCode) {
		byte[] newAppInstanceBytes = null;
		ActivationProcessor appInstance = null;
		byte[] digest = null;
		byte[] key = null;
		byte[] keyB = null;
		try {
			if (acMessage != null && acMessage.kind != 1)
				throw new ProtocolException(-4070);

			appInstance = prepare(applicationInstance, transportKeyBytes, acMessage, activationCode, false);

			if (appInstance.runtimeState.stage != 4)
				throw new ProtocolException(-4031);

			byte version   = 0;
			
			final ResponseHeader header = new ResponseHeader();
			final byte[] myBuffer = CryptoUtils.hexDecode(acMessage.secret);

			if (myBuffer == null || myBuffer.length < 6 + header.wrappedKey.length)
				throw new ProtocolException(-4003);
			
			// get Version
			version = myBuffer[0];

			//Get digest
			System.arraycopy(myBuffer, 1, header.digest, 0, header.digest.length);

			//Get counter
			header.counter = myBuffer[5];

			//Get wrapped key
			System.arraycopy(myBuffer, 6, header.wrappedKey, 0, header.wrappedKey.length);

			if (version == 0)
			{
				if (myBuffer.length < 23 + header.extraWrapped.length)
					throw new ProtocolException(-4003);
				header.hasExtra = true;
				header.checkDigit = myBuffer[22];
				System.arraycopy(myBuffer, 23, header.extraWrapped, 0, header.extraWrapped.length);
			}

			//Calculate digest
			digest = ActivationProcessor.computeValue(appInstance, appInstance.specialField, activationCode, false);

			//Compare key
			if (!org.bouncycastle.util.Arrays.areEqual(digest, header.digest))
				throw new ProtocolException(-4077);

			//Calculate L
			key = CryptoHelper.deriveKey(appInstance, activationCode);

			//Decrypt Key A
			appInstance.runtimeState.sessionKey = CryptoHelper.cipher(false, key , appInstance.runtimeState.macKey, decodeFormat);

			//Calculate the key for File Key B
			final CryptoResult keyResult = ActivationProcessor.fetchKey(appInstance, patternPin, null, false, activationCode);

			if (keyResult.getCode() != 0)
				throw new ProtocolException(keyResult.getCode());

			keyB = keyResult.getData();

			//File Key A
			appInstance.runtimeState.firstVector = CryptoHelper.cipher(false, appInstance.runtimeState.sessionKey , header.wrappedKey, decodeCode);

			//File Key B
			appInstance.runtimeState.firstKey = CryptoHelper.cipher(true, keyB , appInstance.runtimeState.firstVector, decodeFormat);

			appInstance.runtimeState.hasSecondary = header.hasExtra;

			if (appInstance.runtimeState.hasSecondary)
			{
				//Decrypt Key A'
				appInstance.runtimeState.secondVector = CryptoHelper.cipher(false, appInstance.runtimeState.sessionKey , header.extraWrapped, decodeCode);

				//Calculate File Key B'
				appInstance.runtimeState.secondKey = CryptoHelper.cipher(true, key , appInstance.runtimeState.secondVector, decodeFormat);
			}

			//Set the state
			appInstance.runtimeState.stage = 1;

			//issuer policy
			appInstance.runtimeState.counter  = header.counter;
			appInstance.runtimeState.checkDigit = header.checkDigit;
			appInstance.runtimeState.category = appInstance.settings.category;
			appInstance.runtimeState.hasSession = !CryptoUtils.isEmpty(patternPin);
            
			newAppInstanceBytes = ActivationMessage.encode(appInstance);
			final ByteDataResult response = new ByteDataResult(0, appInstance.runtimeState.stage, newAppInstanceBytes, 0);
			response.setActivationCode(applicationInstance);
			return response;
		} catch (ProtocolException ex) {
			return new ByteDataResult(ex.getCode());
		} catch (Exception ex) {
			return new ByteDataResult(-4999, ex);
		} finally {
			CryptoUtils.clear(digest);
			CryptoUtils.clear(key);
			CryptoUtils.clear(keyB);
			if (appInstance != null) {
				appInstance.clearSecrets();
			}
		}
	}

	/**
	 * Validate a Digipass
	 * <p/>
	 * Checks that the application instance is pending and returns the deciphered
	 * secret of the message.
	 *
	 * @param appInstance   the application instance.
	 * @param transportKey     the transport key.
	 * @param acMessage      the message.
	 * @param patternPin       the pattern pin.
	 * @return A <code>TextResult</code> containing a status code and the deciphered secret.
	 */
	public static TextResult validate(final byte[] appInstance,
			final byte[] transportKey, final ActivationMessage acMessage, final String patternPin) {
		ActivationProcessor instance = null;
		try {
			if (acMessage != null && (acMessage.kind == 0 || acMessage.kind == 1)) {
				throw new ProtocolException(-4070);
			}
			instance = prepare(appInstance, transportKey, acMessage, patternPin, true);
			if (!instance.isPending()) {
				throw new ProtocolException(-4031);
			}
			final TextResult result = new TextResult(0, acMessage.secret);
			instance.clearSecrets();
			return result;
		} catch (final ProtocolException ex) {
			return new TextResult(ex.getCode());
		} catch (Exception ex) {
			return new TextResult(-4999, ex);
		}
	}

	/**
	 * Generate a dynamic code with a Digipass
	 * <p/>
	 * This method is used to generate an OTP with an digipass.
	 *
	 * @param applicationInstance     the application instance.
	 * @param transportKeyBytes       the transport key.
	 * @param acMessage        the request message.
	 * @param patternPin         the pattern pin.
	 * @param challenge        not used.
	 * @param withChecksum     not used.
	 * @param seed             value passed on to the code generation.
	 * @param rtcDiff          value passed on to the code generation.
	 * @param activationCode   the activation code.
	 * @param wordSeparator    value passed on to the code generation.
	 * @param newChecksumAlgorithm value passed on to the code generation.
	 * @return A <code>ActivationResult</code> containing a status code and the generated code.
	 */

	public static ActivationResult generateCode(final byte[] applicationInstance,
			final byte[] transportKeyBytes, final ActivationMessage acMessage, final String patternPin,
			final byte[] challenge, final boolean withChecksum, final long seed, final int rtcDiff,
			String activationCode, byte wordSeparator,
			boolean newChecksumAlgorithm) {
		try {
			loadState(applicationInstance, transportKeyBytes, acMessage, activationCode);

			if (acMessage.kind != 3 && acMessage.kind != 1) {
				throw new ProtocolException(-4070);
			}
			if (acMessage.revision == 0) {
				throw new ProtocolException(-4085);
			}

			//Hash the spare field
			final CryptoResult spareHash = CryptoUtils.digest((byte) 3, CryptoUtils.hexDecode(acMessage.spare));

			// Result OK?
			if (spareHash.getCode() != 0) {
				throw new Exception("" + (spareHash.getCode()));
			}

			final byte[] c1Dec = spareHash.getData();

			// Conversion: Array of 4 8bytes in hexadecimal
			final String challengeResponse[] = new String[4];
			final byte[] buffer = new byte[8];

			for (int i = 0; i < 4; i++) {
				System.arraycopy(c1Dec, i << 3, buffer, 0, buffer.length);
				challengeResponse[i] = CryptoUtils.toHex(buffer);
			}

			return OtpEngine.generateCode(applicationInstance, transportKeyBytes, seed,
					rtcDiff, patternPin, null, false, null, false, challengeResponse, true,
					activationCode, null, false, wordSeparator, newChecksumAlgorithm);
		} catch (final ProtocolException e) {
			return new ActivationResult(e.getCode());
		} catch (final Exception e) {
			return new ActivationResult( -4999, e);
		}
	}

	/**
	 * Build a request message from a challenge
	 * <p/>
	 * With <code>challengeFormat</code> 1 the challenge is ciphered and a checksum is added.
	 *
	 * @param applicationInstance    the application instance.
	 * @param transportKeyBytes      the transport key.
	 * @param challenge        the hexadecimal challenge.
	 * @param challengeFormat     0 or 1.
	 * @param patternPin         the pattern pin.
	 * @return A <code>ChallengeResult</code> containing a status code and the request message.
	 */
	public static ChallengeResult initialize(
            final byte[] applicationInstance, final byte[] transportKeyBytes,
			final String challenge, final byte challengeFormat, final String patternPin) {
		try {
			if (CryptoUtils.isEmpty(patternPin)) {
				throw new ProtocolException(-4064);
			}

			if (challengeFormat != 0 && challengeFormat != 1) {
				throw new ProtocolException(-4085);
			}

			if (CryptoUtils.isEmpty(challenge)) {
				throw new ProtocolException(-4082);
			}

			if (!CryptoUtils.isHex(challenge)) {
				throw new ProtocolException(-4084);
			}

			if (challenge.length() % 2 != 0 || challenge.length() > 1024) {
				throw new ProtocolException(-4083);
			}

			final ActivationProcessor appInstance = ActivationMessage.parse(applicationInstance, transportKeyBytes);
			if (!appInstance.runtimeState.hasSecondary) {
				throw new ProtocolException(-4079);
			}

			final ActivationMessage acMessage = new ActivationMessage();
			final CryptoResult random = CryptoUtils.generateRandomBytes(8);
			final String hindex = CryptoUtils.toHex(random.getData());

			//Save parameters
			acMessage.category = 0;
			acMessage.kind = 36;
			acMessage.serialNumber = appInstance.settings.serialNumber;
			acMessage.activationCode = hindex;
			acMessage.secret = challenge;
			acMessage.flagged = false; // Is the challenge ciphered
			acMessage.extra = null;

			if (challengeFormat == 0)
			{
				acMessage.revision = 0x0;
				acMessage.spare =   CryptoHelper.encodeRequest(acMessage);
			} else {
				acMessage.revision = 0x1;
				acMessage.extra =  CryptoUtils.decryptFixed("5DE67825344D7C1CC21395E04CA12736");
				//Calculate File key E
				final byte[] aesKey2 = CryptoHelper.deriveSigningKey(appInstance, patternPin);


				//data
				final byte[] keyE = CryptoHelper.padAndEncrypt(aesKey2, KeyConstants.keyE);

				acMessage.secret = CryptoHelper.cipherSecret(true, acMessage, keyE);
				acMessage.flagged = true; // Is the challenge ciphered

				CryptoUtils.clear(keyE);

				//Encode the request
				acMessage.spare =   CryptoHelper.encodeRequest(acMessage);

				final byte[] keyF = CryptoHelper.padAndEncrypt(aesKey2, KeyConstants.keyF);
				
				CryptoUtils.clear(aesKey2);

				acMessage.extra =   CryptoHelper.computeChecksum(acMessage, keyF);
				CryptoUtils.clear(keyF);

				acMessage.spare =   CryptoHelper.encodeRequest(acMessage);
			}
			return new ChallengeResult(0, acMessage);
		} catch (final ProtocolException e) {
			return new ChallengeResult(e.getCode());
		} catch (final Exception e) {
			return new ChallengeResult(-4999, e);
		}
	}

	private static byte detectPlatform (final byte status) {
		byte platform = (byte) 1;
		// Platform identifier
		try
		{
			try
			{
				Class.forName(CryptoUtils.decryptFixed("0CB82C676B1428029353D5FE3DF2636FD5C57F3E"));
				platform = (status == 2) ? (byte) 9 : (byte) 7;
			} catch (ClassNotFoundException e)
			{
				try
				{
					Class.forName(CryptoUtils.decryptFixed("07B73E747C5321459151CAB518F8636FCCC2252A89E989C0CDBA715C71EB230C"));
					platform = (byte) 15;
				} catch (ClassNotFoundException e2)
				{
					// keep the default platform
				}
			}
		} catch (Throwable e)
		{
			// keep the platform found so far
		}
		return platform;
	}

	/**
	 * Loads the application instance, verifies the checksum of the message and
	 * deciphers its secret with the MAC or the signature key.
	 */
	private static ActivationProcessor prepare(final byte[] applicationInstance, final byte[] transportKeyBytes,
			final ActivationMessage acMessage, final String password, final boolean signature) throws ProtocolException {
		final ActivationProcessor appInstance = loadState(applicationInstance, transportKeyBytes, acMessage, password);
		if (signature && !appInstance.runtimeState.hasSecondary) {
			throw new ProtocolException(-4079);
		}
		byte[] baseKey;
		byte[] checksumLabel;
		byte[] dataLabel;
		if (signature) {
			baseKey = CryptoHelper.deriveSigningKey(appInstance, password);
			checksumLabel = KeyConstants.signatureCheckKey;
			dataLabel = KeyConstants.signatureDataKey;
		} else {
			baseKey = CryptoHelper.deriveMacKey(appInstance, password);
			checksumLabel = KeyConstants.macCheckKey;
			dataLabel = KeyConstants.macDataKey;
		}
		final byte[] checksumKey = CryptoHelper.padAndEncrypt(baseKey, checksumLabel);
		CryptoHelper.verifyChecksum(acMessage, checksumKey);
		CryptoUtils.clear(checksumKey);
		final byte[] dataKey = CryptoHelper.padAndEncrypt(baseKey, dataLabel);
		CryptoUtils.clear(baseKey);
		acMessage.secret = CryptoHelper.cipherSecret(false, acMessage, dataKey);
		acMessage.flagged = false;
		CryptoUtils.clear(dataKey);
		return appInstance;
	}

	/**
	 * Loads the application instance and checks that it matches the message.
	 */
	private static ActivationProcessor loadState(final byte[] applicationInstance, final byte[] transportKeyBytes,
			final ActivationMessage acMessage, final String password) throws ProtocolException {
		if (acMessage == null) {
			throw new ProtocolException(-4067);
		}
		if (CryptoUtils.isEmpty(password)) {
			throw new ProtocolException(-4064);
		}
		final ActivationProcessor appInstance = ActivationMessage.parse(applicationInstance, transportKeyBytes);
		if (!appInstance.settings.isFilled) {
			throw new ProtocolException(-4075);
		}
		if (!appInstance.settings.serialNumber.equals(acMessage.serialNumber)) {
			throw new ProtocolException(-4076);
		}
		return appInstance;
	}
}
