package com.adobe.png;

import java.io.IOException;
import java.io.InputStream;

/**
 * Edits of PNG icons made while packaging.
 */
public class PNGUtils
{
    /** The image with a transparent border of the given width in pixels on every side. */
    public static InputStream addTransparentBorder(InputStream png, int borderPixels) throws IOException
    {
        throw new UnsupportedOperationException("PNGUtils.addTransparentBorder");
    }

    /**
     * The image with two text chunks added: key1 = valuePrefix + version, and key2 = value2.
     */
    public static InputStream updatePNGMetadata(InputStream png, String key1, String valuePrefix,
            String version, String key2, byte[] value2) throws IOException
    {
        throw new UnsupportedOperationException("PNGUtils.updatePNGMetadata");
    }
}
