package com.cyvevex.digipass.sdk.obfuscated;

import unnamed.ByteTable;

/**
 * STAND-IN. The twelve white-box tables of the instance key; their data is not in the first commit,
 * so every getter returns null and the white-box cipher reports them as invalid.
 */
final class KeyParameters {
	ByteTable getRandomizationTable() { return null; }
	byte[][][][] getTab0() { return null; }
	byte[][][][] getTab1() { return null; }
	byte[][][][][] getTab2() { return null; }
	byte[][][][][] getTab3() { return null; }
	byte[][][][][][] getExtTab2() { return null; }
	byte[][][][][] getExtTab0() { return null; }
	byte[][][][][][] getExtTab1() { return null; }
	byte[][][][] getExTab0() { return null; }
	byte[][][][][] getExTab1() { return null; }
	ByteTable getReorderingTable() { return null; }
	byte[][][][] getFTab() { return null; }
}
