package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reading of identifier and length octets, and of universal primitive values.
 */
public final class Asn1Utils
{
    /**
     * The most a length read from this stream may be.
     */
    public static int readLimit(InputStream in)
    {
        if (in instanceof DefiniteLengthInputStream)
        {
            return ((DefiniteLengthInputStream)in).getRemaining();
        }

        if (in instanceof IndefiniteLengthInputStream)
        {
            return ((IndefiniteLengthInputStream)in).getLimit();
        }

        if (in instanceof ByteArrayInputStream)
        {
            return ((ByteArrayInputStream)in).available();
        }

        return (int)Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory());
    }

    /**
     * The tag number: the low five bits of the identifier, or base-128 digits after it when those are all set.
     */
    public static int readTagNumber(InputStream s, int tag) throws IOException
    {
        int tagNo = tag & 0x1f;

        if (tagNo == 0x1f)
        {
            tagNo = 0;
            int b = s.read();

            if ((b & 0x7f) == 0)
            {
                throw new IOException("corrupted stream - invalid high tag number found");
            }

            while (b >= 0 && (b & 0x80) != 0)
            {
                tagNo = (tagNo | (b & 0x7f)) << 7;
                b = s.read();
            }

            if (b < 0)
            {
                throw new EOFException("EOF found inside tag value.");
            }

            tagNo |= b & 0x7f;
        }

        return tagNo;
    }

    /**
     * The length octets: short or long form, -1 for the indefinite form.
     */
    public static int readLength(InputStream s, int limit) throws IOException
    {
        int length = s.read();

        if (length < 0)
        {
            throw new EOFException("EOF found when length expected");
        }

        if (length == 0x80)
        {
            return -1;
        }

        if (length > 127)
        {
            int size = length & 0x7f;

            if (size > 4)
            {
                throw new IOException("DER length more than 4 bytes: " + size);
            }

            length = 0;

            for (int i = 0; i < size; i++)
            {
                int next = s.read();

                if (next < 0)
                {
                    throw new EOFException("EOF found reading length");
                }

                length = (length << 8) + next;
            }

            if (length < 0)
            {
                throw new IOException("corrupted stream - negative length found");
            }

            if (length >= limit)
            {
                throw new IOException("corrupted stream - out of bounds length found");
            }
        }

        return length;
    }

    /**
     * A universal primitive value from its tag number and contents, decoded by BouncyCastle.
     */
    public static Asn1Object createPrimitive(int tagNumber, byte[] contents) throws IOException
    {
        if (tagNumber >= 0x1f)
        {
            throw new IOException("unknown tag " + tagNumber + " encountered");
        }

        // an OCTET STRING encoding of the contents, with the identifier octet swapped for this tag
        byte[] encoding = new org.bouncycastle.asn1.DEROctetString(contents).getEncoded();
        encoding[0] = (byte)tagNumber;

        return new UniversalPrimitive(org.bouncycastle.asn1.ASN1Primitive.fromByteArray(encoding));
    }
}
