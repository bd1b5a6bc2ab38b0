package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

/**
 * An EXTERNAL, read as the sequence of its components.
 */
public class ExternalParser extends DerSequenceParser
{
    public ExternalParser(ASN1StreamParser parser)
    {
        super(parser);
    }
}
