package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

/**
 * A constructed universal type this parser doesn't know, kept as its raw contents.
 */
public class UnknownTagged extends ApplicationSpecific
{
    public UnknownTagged(boolean constructed, int tagNumber, byte[] contents)
    {
        super(constructed, tagNumber, contents);
    }
}
