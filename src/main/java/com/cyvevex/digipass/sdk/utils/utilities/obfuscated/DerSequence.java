package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

/**
 * A SEQUENCE of the objects in a vector.
 */
public class DerSequence extends AbstractSequence
{
    public DerSequence(Asn1EncodableVector v)
    {
        for (int i = 0; i < v.items.size(); i++)
        {
            addObject(v.get(i));
        }
    }
}
