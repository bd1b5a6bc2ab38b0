/*
 * Pairs a data block with the check value that is later written into the generated digits.
 */
package com.cyvevex.digipass.sdk.obfuscated;

public final class CheckedBlock {
	byte[] block;
	byte checkDigit;

	public CheckedBlock(byte[] block, byte checkDigit) {
		this.block = block;
		this.checkDigit = checkDigit;
	}
}
