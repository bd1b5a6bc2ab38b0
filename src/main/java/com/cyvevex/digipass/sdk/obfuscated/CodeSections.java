package com.cyvevex.digipass.sdk.obfuscated;

/**
 * Code plus the parts cut from an activation code: its data bytes and two text parts.
 */
public final class CodeSections {
	public int code;
	public byte[] bytes;
	public String first;
	String second;

	CodeSections(int code) {
		this.code = code;
	}

	CodeSections(int code, byte[] bytes, String first, String second) {
		this.code = code;
		this.bytes = bytes;
		this.first = first;
		this.second = second;
	}
}
