package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import java.io.IOException;

/**
 * A context-specific tagged object whose contents are still in the stream.
 */
public class TaggedParser extends StreamedObject
{
    private final boolean constructed;
    private final int tagNumber;
    private final ASN1StreamParser parser;

    public TaggedParser(boolean constructed, int tagNumber, ASN1StreamParser parser)
    {
        this.constructed = constructed;
        this.tagNumber = tagNumber;
        this.parser = parser;
    }

    @Override
    Asn1Primitive getLoadedObject() throws IOException
    {
        return parser.buildParsedObject(constructed, tagNumber);
    }
}
