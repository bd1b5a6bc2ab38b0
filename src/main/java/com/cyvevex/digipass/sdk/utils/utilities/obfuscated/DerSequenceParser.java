package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import java.io.IOException;

/**
 * A SEQUENCE in definite-length form.
 */
public class DerSequenceParser extends SequenceParser
{
    public DerSequenceParser(ASN1StreamParser parser)
    {
        super(parser);
    }

    @Override
    Asn1Primitive getLoadedObject() throws IOException
    {
        return DerFactory.fromVector(parser.readObjects());
    }
}
