package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

/**
 * An application-class object in indefinite-length form, read like a tagged object.
 */
public class ConstructedApplicationParser extends TaggedParser
{
    public ConstructedApplicationParser(int tagNumber, ASN1StreamParser parser)
    {
        super(true, tagNumber, parser);
    }
}
