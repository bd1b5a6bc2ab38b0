/*
 * Holds an application-class ASN.1 object as its constructed flag, tag number and undecoded
 * contents, and compares and hashes over all three.
 */
package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import java.util.Arrays;

/**
 * An application-class object in definite-length form, kept as its raw contents.
 */
public class ApplicationSpecific extends Asn1Primitive
{
    private final boolean constructed;
    private final int tagNumber;
    private final byte[] contents;

    public ApplicationSpecific(boolean constructed, int tagNumber, byte[] contents)
    {
        this.constructed = constructed;
        this.tagNumber = tagNumber;
        this.contents = contents;
    }

    @Override
    boolean asn1Equals(Asn1Primitive o)
    {
        // Classes must match exactly, so an UnknownTagged never equals an ApplicationSpecific,
        // even when all three fields are the same.
        if (o == null || o.getClass() != getClass())
        {
            return false;
        }

        ApplicationSpecific other = (ApplicationSpecific)o;

        return constructed == other.constructed && tagNumber == other.tagNumber && Arrays.equals(contents, other.contents);
    }

    @Override
    public int hashCode()
    {
        // Objects equal under asn1Equals get the same hash, since each term comes from a field
        // that asn1Equals compares.
        return (constructed ? 1 : 0) ^ tagNumber ^ Arrays.hashCode(contents);
    }
}
