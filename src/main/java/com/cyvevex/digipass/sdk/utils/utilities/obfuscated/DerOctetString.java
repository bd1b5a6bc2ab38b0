/*
 * Holds an OCTET STRING as BouncyCastle's object, for equality and hashing, and as the raw octets
 * that OctetStringParser joins.
 */
package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

/**
 * An OCTET STRING value.
 */
public class DerOctetString extends UniversalPrimitive
{
    final byte[] octets;

    public DerOctetString(byte[] octets)
    {
        super(new org.bouncycastle.asn1.DEROctetString(octets));
        this.octets = octets;
    }
}
