/*
 * Wraps a BouncyCastle primitive and delegates equality, hashing and text to it.
 */
package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

/**
 * A universal-class primitive value (INTEGER, OID, strings, ...), held as BouncyCastle's ASN.1 object.
 */
public class UniversalPrimitive extends Asn1Primitive
{
    final org.bouncycastle.asn1.ASN1Primitive value;

    UniversalPrimitive(org.bouncycastle.asn1.ASN1Primitive value)
    {
        this.value = value;
    }

    @Override
    boolean asn1Equals(Asn1Primitive o)
    {
        // Any subclass, such as DerOctetString or DerNull, compares by its BouncyCastle value
        // alone, so a DerOctetString equals a plain UniversalPrimitive holding the same value.
        return (o instanceof UniversalPrimitive) && value.equals(((UniversalPrimitive)o).value);
    }

    @Override
    public int hashCode()
    {
        return value.hashCode();
    }

    @Override
    public String toString()
    {
        return value.toString();
    }
}
