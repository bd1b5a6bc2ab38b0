package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

/**
 * A SET of the objects in a vector, kept in the order read.
 */
public class DerSet extends AbstractSet
{
    public DerSet(Asn1EncodableVector v)
    {
        for (int i = 0; i < v.items.size(); i++)
        {
            addObject(v.get(i));
        }
    }
}
