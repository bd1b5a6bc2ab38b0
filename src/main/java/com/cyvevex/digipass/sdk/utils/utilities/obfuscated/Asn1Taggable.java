package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

/**
 * A tagged object, seen as the value it stands for.
 */
public interface Asn1Taggable
{
    Asn1Primitive toAsn1Object();
}
