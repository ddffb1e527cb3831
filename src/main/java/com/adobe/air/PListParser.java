package com.adobe.air;

/**
 * Reads a binary property list ("bplist00") and keeps its CFBundleIdentifier.
 */
public class PListParser
{
    /** CFBundleIdentifier of the last list parsed, or null. */
    public static String identifier;

    public static void parse(byte[] data)
    {
        identifier = null;
        throw new UnsupportedOperationException("PListParser.parse");
    }
}
