package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Base of the constructed values (sequence, set, tagged object), which can be read back from their encoding.
 */
public abstract class Asn1Structure extends Asn1Primitive
{
    /**
     * Parses one encoded object; bytes left over after it are an error.
     */
    public static Asn1Primitive fromBytes(byte[] data) throws IOException
    {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        Asn1Object o = new ASN1StreamParser(in).readObject();

        if (o == null)
        {
            throw new IOException("no object in stream");
        }

        Asn1Primitive p = (o instanceof StreamedObject) ? ((StreamedObject)o).getLoadedObject().toPrimitive() : o.toPrimitive();

        if (in.available() != 0)
        {
            throw new IOException("extra data detected in stream");
        }

        return p;
    }
}
