package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

/**
 * Builds the sequence read from an indefinite-length encoding. BER and DER sequences differ only in
 * how they are written, and this model writes nothing, so both are a DerSequence.
 */
public final class BerFactory
{
    public static DerSequence fromVector(Asn1EncodableVector v)
    {
        return new DerSequence(v);
    }
}
