/*
 * An IOException for encodings the parser cannot read, with or without an underlying cause.
 */
package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import java.io.IOException;

/**
 * An encoding that can't be parsed.
 */
public class Asn1ParsingException extends IOException
{
    public Asn1ParsingException(String message)
    {
        super(message);
    }

    public Asn1ParsingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
