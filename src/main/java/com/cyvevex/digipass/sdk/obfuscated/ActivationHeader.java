package com.cyvevex.digipass.sdk.obfuscated;

/**
 * The parts of an instance activation message (DigipassProtocol.activate).
 */
final class ActivationHeader {
	byte[] nonce = new byte[16];
	byte[] checkBytes = new byte[3];
	byte[] keyData;
	byte[] policyData;
}
