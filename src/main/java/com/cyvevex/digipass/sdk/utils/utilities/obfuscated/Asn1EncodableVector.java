package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import java.util.Vector;

/**
 * The objects read from one constructed encoding, in order.
 */
public class Asn1EncodableVector
{
    public Vector items = new Vector();

    public void add(Asn1Object obj)
    {
        items.addElement(obj);
    }

    public Asn1Object get(int i)
    {
        return (Asn1Object)items.elementAt(i);
    }
}
