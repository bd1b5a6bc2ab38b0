package com.cyvevex.digipass.sdk.obfuscated;

/**
 * Code and text of an unwrapped confirmation; the no-argument form is a malformed confirmation.
 */
final class ParseResult {
	int code;
	String value;

	ParseResult() {
		this(-4014, null);
	}

	ParseResult(int code, String value) {
		this.code = code;
		this.value = value;
	}
}
