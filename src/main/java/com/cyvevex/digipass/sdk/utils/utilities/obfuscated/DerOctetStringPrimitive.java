package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import java.io.IOException;

/**
 * A primitive OCTET STRING whose contents are still in the stream.
 */
public class DerOctetStringPrimitive extends StreamedObject
{
    private final DefiniteLengthInputStream stream;

    public DerOctetStringPrimitive(DefiniteLengthInputStream stream)
    {
        this.stream = stream;
    }

    @Override
    Asn1Primitive getLoadedObject() throws IOException
    {
        return new DerOctetString(stream.getBytes());
    }
}
