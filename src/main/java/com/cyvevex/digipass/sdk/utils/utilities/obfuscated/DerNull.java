/*
 * Wraps BouncyCastle's NULL in one shared instance; the private constructor allows no other.
 */
package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

/**
 * The ASN.1 NULL value.
 */
public final class DerNull extends UniversalPrimitive
{
    public static final DerNull INSTANCE = new DerNull();

    private DerNull()
    {
        super(org.bouncycastle.asn1.DERNull.INSTANCE);
    }
}
