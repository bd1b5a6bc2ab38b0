package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

/**
 * A fully read ASN.1 value. Two values are equal when asn1Equals says so for their primitive forms.
 */
public abstract class Asn1Primitive
    implements Asn1Object
{
    abstract boolean asn1Equals(Asn1Primitive o);

    @Override
    public abstract int hashCode();

    @Override
    public final boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        return (o instanceof Asn1Object) && asn1Equals(((Asn1Object)o).toPrimitive());
    }

    @Override
    public Asn1Primitive toPrimitive()
    {
        return this;
    }
}
