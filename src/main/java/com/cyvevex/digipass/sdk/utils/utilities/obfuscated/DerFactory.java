package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

/**
 * Builds the sequence read from a definite-length encoding.
 */
public final class DerFactory
{
    public static DerSequence fromVector(Asn1EncodableVector v)
    {
        return new DerSequence(v);
    }
}
