package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

/**
 * A tagged object read from a definite-length encoding.
 */
public class DerTaggedObject extends TaggedObject
{
    public DerTaggedObject(boolean explicit, int tagNumber, Asn1Object obj)
    {
        super(explicit, tagNumber, obj);
    }
}
