package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

/**
 * A SET in definite-length form.
 */
public class DerSetParser extends SetParser
{
    public DerSetParser(ASN1StreamParser parser)
    {
        super(parser);
    }
}
