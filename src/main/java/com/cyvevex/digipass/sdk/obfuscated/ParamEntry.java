package com.cyvevex.digipass.sdk.obfuscated;

/**
 * One policy entry: the value for tag 0x29 and the flag for tag 0x2B (CryptoHelper.applyPolicy).
 */
final class ParamEntry {
	byte index;
	boolean flag;
}
