package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import java.io.IOException;

/**
 * An object whose contents are still in the stream: getLoadedObject reads them in full.
 */
public abstract class StreamedObject
    implements Asn1Object
{
    abstract Asn1Primitive getLoadedObject() throws IOException;

    @Override
    public Asn1Primitive toPrimitive()
    {
        try
        {
            return getLoadedObject();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
