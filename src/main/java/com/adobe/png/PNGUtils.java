package com.adobe.png;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Edits of PNG icons made while packaging.
 */
public class PNGUtils
{
    /** The length of the PNG signature; the chunks follow it. */
    private static final int SIGNATURE_LENGTH = 8;

    /** The image with a transparent border of the given width in pixels on every side. */
    public static InputStream addTransparentBorder(InputStream png, int borderPixels) throws IOException
    {
        BufferedImage image = ImageIO.read(png);
        if (image == null)
            throw new IOException("not a PNG image");
        BufferedImage bordered = new BufferedImage(image.getWidth() + 2 * borderPixels,
                image.getHeight() + 2 * borderPixels, BufferedImage.TYPE_INT_ARGB);
        bordered.createGraphics().drawImage(image, borderPixels, borderPixels, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(bordered, "png", out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * The image with two text chunks added before its end chunk: a tEXt chunk textKey =
     * valuePrefix + version, and an iTXt chunk itextKey = itextValue (UTF-8 text).
     */
    public static InputStream updatePNGMetadata(InputStream png, String textKey, String valuePrefix,
            String version, String itextKey, byte[] itextValue) throws IOException
    {
        byte[] in = png.readAllBytes();
        int end = SIGNATURE_LENGTH;
        // Chunks are length, type, data, CRC; stop at the IEND chunk.
        while (end + 8 <= in.length && !new String(in, end + 4, 4, StandardCharsets.ISO_8859_1).equals("IEND"))
            end += 12 + readInt(in, end);
        if (end + 8 > in.length)
            throw new IOException("not a PNG image");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(in, 0, end);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        text.write(textKey.getBytes(StandardCharsets.ISO_8859_1));
        text.write(0);
        text.write((valuePrefix + version).getBytes(StandardCharsets.ISO_8859_1));
        writeChunk(out, "tEXt", text.toByteArray());
        ByteArrayOutputStream itext = new ByteArrayOutputStream();
        itext.write(itextKey.getBytes(StandardCharsets.ISO_8859_1));
        // keyword end, no compression, compression method, empty language tag and translated keyword
        itext.write(new byte[] { 0, 0, 0, 0, 0 });
        itext.write(itextValue);
        writeChunk(out, "iTXt", itext.toByteArray());
        out.write(in, end, in.length - end);
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static int readInt(byte[] b, int offset)
    {
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8)
                | (b[offset + 3] & 0xff);
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
    {
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        d.write(typeBytes);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
