package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

/**
 * A tagged object read from an indefinite-length encoding.
 */
public class BerTaggedObject extends DerTaggedObject
{
    public BerTaggedObject(boolean explicit, int tagNumber, Asn1Object obj)
    {
        super(explicit, tagNumber, obj);
    }
}
