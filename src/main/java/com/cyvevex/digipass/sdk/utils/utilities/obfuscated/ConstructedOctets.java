package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import java.io.IOException;

/**
 * An object whose contents are still in the stream: getOctets reads them in full.
 */
public abstract class ConstructedOctets
    implements Asn1Object
{
    abstract Asn1Primitive getOctets() throws IOException;

    @Override
    public Asn1Primitive toPrimitive()
    {
        try
        {
            return getOctets();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
