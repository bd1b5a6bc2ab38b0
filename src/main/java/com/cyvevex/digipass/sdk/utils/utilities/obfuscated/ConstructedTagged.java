package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

/**
 * Marks a CHOICE type: a tag around it is always explicit.
 */
public interface ConstructedTagged
{
}
