package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A constructed OCTET STRING: the concatenation of the octet strings inside it.
 */
public class OctetStringParser extends StreamedObject
{
    private final ASN1StreamParser parser;

    public OctetStringParser(ASN1StreamParser parser)
    {
        this.parser = parser;
    }

    @Override
    Asn1Primitive getLoadedObject() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (Object o : parser.readObjects().items)
        {
            if (!(o instanceof DerOctetString))
            {
                throw new Asn1ParsingException("unknown object in constructed octet string: " + o);
            }

            out.write(((DerOctetString)o).octets);
        }

        return new DerOctetString(out.toByteArray());
    }
}
