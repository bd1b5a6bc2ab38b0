package com.cyvevex.digipass.sdk.obfuscated;

import unnamed.ByteTable;

/**
 * STAND-IN. The twelve white-box tables of the instance key; their data is not in the first commit,
 * so every getter returns null and the white-box cipher reports them as invalid.
 */
final class KeyParameters {
	ByteTable getPart1() { return null; }
	byte[][][][] getPart2() { return null; }
	byte[][][][] getPart3() { return null; }
	byte[][][][][] getPart4() { return null; }
	byte[][][][][] getPart5() { return null; }
	byte[][][][][][] getPart6() { return null; }
	byte[][][][][] getPart7() { return null; }
	byte[][][][][][] getPart8() { return null; }
	byte[][][][] getPart9() { return null; }
	byte[][][][][] getPart10() { return null; }
	ByteTable getPart11() { return null; }
	byte[][][][] getPart12() { return null; }
}
