package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import unnamed.ByteTable;

/**
 * STAND-IN. The built-in white-box tables are not in the first commit: every getter returns null, so
 * ASN1StreamParser.encrypt reports them as invalid (-4231) instead of computing with made-up tables.
 */
public final class LookupTables
{
    public LookupTables()
    {
    }

    public static ByteTable getRandomizationTable() { return null; }
    public static ByteTable getReorderingTable() { return null; }
    public static byte[][][][] getTab0() { return null; }
    public static byte[][][][] getTab1() { return null; }
    public static byte[][][][][] getTab2() { return null; }
    public static byte[][][][][] getTab3() { return null; }
    public static byte[][][][][][] getExtTab2() { return null; }
    public static byte[][][][][] getExtTab0() { return null; }
    public static byte[][][][][][] getExtTab1() { return null; }
    public static byte[][][][] getExTab0() { return null; }
    public static byte[][][][][] getExTab1() { return null; }
    public static byte[][][][] getFTab() { return null; }
}
