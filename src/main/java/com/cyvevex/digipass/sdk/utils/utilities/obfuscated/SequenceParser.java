package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import java.io.IOException;

/**
 * A SEQUENCE in indefinite-length form.
 */
public class SequenceParser extends StreamedObject
{
    final ASN1StreamParser parser;

    public SequenceParser(ASN1StreamParser parser)
    {
        this.parser = parser;
    }

    @Override
    Asn1Primitive getLoadedObject() throws IOException
    {
        return BerFactory.fromVector(parser.readObjects());
    }
}
