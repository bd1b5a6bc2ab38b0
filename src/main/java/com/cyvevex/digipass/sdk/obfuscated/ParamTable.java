package com.cyvevex.digipass.sdk.obfuscated;

/**
 * The policy entries: one for the instance settings and one per field index.
 */
final class ParamTable {
	ParamEntry main = new ParamEntry();
	ParamEntry[] entries;
}
