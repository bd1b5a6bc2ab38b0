package com.cyvevex.digipass.sdk.obfuscated;

/**
 * The parts of an instance authentication message (DigipassProtocol.authenticate).
 */
final class ResponseHeader {
	byte[] digest = new byte[4];
	byte counter;
	byte[] wrappedKey = new byte[16];
	byte checkDigit;
	byte[] extraWrapped = new byte[16];
	boolean hasExtra;
}
