package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import java.io.IOException;

/**
 * A SET in indefinite-length form.
 */
public class SetParser extends StreamedObject
{
    private final ASN1StreamParser parser;

    public SetParser(ASN1StreamParser parser)
    {
        this.parser = parser;
    }

    @Override
    Asn1Primitive getLoadedObject() throws IOException
    {
        return new DerSet(parser.readObjects());
    }
}
