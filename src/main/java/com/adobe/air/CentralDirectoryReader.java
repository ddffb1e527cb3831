package com.adobe.air;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

/**
 * Reads a zip file's own central directory, for what java.util.zip does not give: each entry's
 * external attributes (its stored permissions).
 */
public class CentralDirectoryReader
{
    public CentralDirectoryReader(ZipFile zip) throws IOException
    {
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
            m_directory = new byte[readInt(end, eocd + 12)];
            raf.seek(readInt(end, eocd + 16) & 0xffffffffL);
            raf.readFully(m_directory);
        }
    }

    /**
     * Finds the central directory header of an entry.
     *
     * @return false when the entry is not there
     */
    public boolean searchHeader(String entryName)
    {
        int pos = 0;
        while (pos + 46 <= m_directory.length && readInt(m_directory, pos) == 0x02014b50)
        {
            int nameLength = readShort(m_directory, pos + 28);
            String name = new String(m_directory, pos + 46, nameLength, StandardCharsets.UTF_8);
            if (name.equals(entryName))
            {
                m_permissions = readInt(m_directory, pos + 38);
                return true;
            }
            pos += 46 + nameLength + readShort(m_directory, pos + 30) + readShort(m_directory, pos + 32);
        }
        return false;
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
        m_directory = new byte[0];
    }

    private static int readShort(byte[] b, int at)
    {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    private static int readInt(byte[] b, int at)
    {
        return readShort(b, at) | readShort(b, at + 2) << 16;
    }

    private byte[] m_directory;
    private long m_permissions;
}
