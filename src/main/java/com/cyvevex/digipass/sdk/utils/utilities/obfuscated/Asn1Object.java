package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

/**
 * Anything that can stand in an ASN.1 structure: a value, or a parser that reads one.
 */
public interface Asn1Object
{
    Asn1Primitive toPrimitive();
}
