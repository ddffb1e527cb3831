package com.adobe.air;

import java.nio.charset.StandardCharsets;

/**
 * Reads a binary property list ("bplist00") and keeps its CFBundleIdentifier.
 */
public class PListParser
{
    /** CFBundleIdentifier of the last list parsed, or null. */
    public static String identifier;

    private static final String IDENTIFIER_KEY = "CFBundleIdentifier";

    /**
     * Reads the top object; when it is a dictionary, keeps its CFBundleIdentifier string. The
     * trailer (last 32 bytes) gives the sizes of offsets and object references, the top object
     * and the offset table.
     */
    public static void parse(byte[] data)
    {
        identifier = null;
        int trailer = data.length - 32;
        int offsetSize = data[trailer + 6];
        int refSize = data[trailer + 7];
        int top = (int) readInt(data, trailer + 16, 8);
        int offsetTable = (int) readInt(data, trailer + 24, 8);

        int dict = objectOffset(data, offsetTable, offsetSize, top);
        if ((data[dict] & 0xf0) != 0xd0)
            return;
        int[] count = new int[1];
        int refs = contentStart(data, dict, count);
        for (int i = 0; i < count[0]; i++)
        {
            int key = (int) readInt(data, refs + i * refSize, refSize);
            int value = (int) readInt(data, refs + (count[0] + i) * refSize, refSize);
            if (IDENTIFIER_KEY.equals(string(data, objectOffset(data, offsetTable, offsetSize, key))))
            {
                identifier = string(data, objectOffset(data, offsetTable, offsetSize, value));
                return;
            }
        }
    }

    private static int objectOffset(byte[] data, int offsetTable, int offsetSize, int ref)
    {
        return (int) readInt(data, offsetTable + ref * offsetSize, offsetSize);
    }

    /** An ASCII or UTF-16 string object, or null for any other type. */
    private static String string(byte[] data, int offset)
    {
        int type = data[offset] & 0xf0;
        int[] count = new int[1];
        int start = contentStart(data, offset, count);
        if (type == 0x50)
            return new String(data, start, count[0], StandardCharsets.US_ASCII);
        if (type == 0x60)
            return new String(data, start, 2 * count[0], StandardCharsets.UTF_16BE);
        return null;
    }

    /**
     * Where the content of an object starts; count[0] gets its length (characters or entries),
     * kept in the marker's low nibble or, when that is 0xF, in the integer object after it.
     */
    private static int contentStart(byte[] data, int offset, int[] count)
    {
        int low = data[offset] & 0x0f;
        if (low != 0x0f)
        {
            count[0] = low;
            return offset + 1;
        }
        int size = 1 << (data[offset + 1] & 0x0f);
        count[0] = (int) readInt(data, offset + 2, size);
        return offset + 2 + size;
    }

    private static long readInt(byte[] data, int offset, int size)
    {
        long value = 0;
        for (int i = 0; i < size; i++)
            value = (value << 8) | (data[offset + i] & 0xff);
        return value;
    }
}
