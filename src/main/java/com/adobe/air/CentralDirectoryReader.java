package com.adobe.air;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * Reads a zip file's own central directory, for what java.util.zip does not give: each entry's
 * external attributes (its stored permissions). The directory is read once, when it is made.
 */
public class CentralDirectoryReader
{
    public CentralDirectoryReader(ZipFile zip) throws IOException
    {
        byte[] directory;
        try (RandomAccessFile raf = new RandomAccessFile(zip.getName(), "r"))
        {
            // The end record is the last 22 bytes plus a comment of at most 65535 bytes.
            int tail = (int) Math.min(raf.length(), 22 + 65535);
            byte[] end = new byte[tail];
            raf.seek(raf.length() - tail);
            raf.readFully(end);
            int eocd = tail - 22;
            while (eocd >= 0 && readInt(end, eocd) != 0x06054b50)
            {
                eocd--;
            }
            if (eocd < 0)
            {
                throw new IOException(zip.getName() + " has no zip central directory");
            }
            directory = new byte[readInt(end, eocd + 12)];
            raf.seek(readInt(end, eocd + 16) & 0xffffffffL);
            raf.readFully(directory);
        }
        int pos = 0;
        while (pos + 46 <= directory.length && readInt(directory, pos) == 0x02014b50)
        {
            int nameLength = readShort(directory, pos + 28);
            m_headers.putIfAbsent(new String(directory, pos + 46, nameLength, StandardCharsets.UTF_8),
                    (long) readInt(directory, pos + 38));
            pos += 46 + nameLength + readShort(directory, pos + 30) + readShort(directory, pos + 32);
        }
    }

    /**
     * Finds the central directory header of an entry.
     *
     * @return false when the entry is not there
     */
    public boolean searchHeader(String entryName)
    {
        Long permissions = m_headers.get(entryName);
        if (permissions == null)
        {
            return false;
        }
        m_permissions = permissions;
        return true;
    }

    /**
     * @return the external attributes of the header last found, sign-extended
     */
    public long getPermissions()
    {
        return m_permissions;
    }

    public void close()
    {
        m_headers.clear();
    }

    private static int readShort(byte[] b, int at)
    {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    private static int readInt(byte[] b, int at)
    {
        return readShort(b, at) | readShort(b, at + 2) << 16;
    }

    /** Each entry's external attributes, sign-extended, by name (the first header of a name). */
    private final Map<String, Long> m_headers = new HashMap<String, Long>();
    private long m_permissions;
}
