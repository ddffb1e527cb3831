package com.adobe.air;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A native extension package (.ane) found for an application.
 */
public class ANEFile
{
    /**
     * The platform of the implementation used where no other fits.
     */
    public static final String DEFAULT_PLATFORM = "default";

    /**
     * The entries of one platform's implementation in the .ane. Each entry keeps its real name
     * in the .ane.
     */
    public static class ZipEntryIterator implements Iterable<ZipEntry>
    {
        public ZipFile getZipFile()
        {
            throw new UnsupportedOperationException("ANE entries");
        }

        @Override
        public Iterator<ZipEntry> iterator()
        {
            throw new UnsupportedOperationException("ANE entries");
        }
    }

    public ANEFile(File f) throws IOException
    {
        m_file = f;
        throw new UnsupportedOperationException("reading .ane files");
    }

    public File getFile()
    {
        return m_file;
    }

    public String id()
    {
        throw new UnsupportedOperationException("ANEFile.id");
    }

    public ExtensionDescriptor getDescriptor()
    {
        throw new UnsupportedOperationException("ANEFile.getDescriptor");
    }

    /**
     * @param platform a platform name, or "ALL" for any
     */
    public boolean supportsPlatform(String platform, boolean allowAppBundled, boolean allowDeviceBundled)
    {
        throw new UnsupportedOperationException("ANEFile.supportsPlatform");
    }

    /**
     * @return the highest SWF version among that platform's SWFs
     */
    public int getMaxSWFVersion(String platform) throws IOException
    {
        throw new UnsupportedOperationException("ANEFile.getMaxSWFVersion");
    }

    public boolean isSigned()
    {
        throw new UnsupportedOperationException("ANEFile.isSigned");
    }

    public ZipEntryIterator getFilesForPlatform(String platform) throws IOException
    {
        throw new UnsupportedOperationException("ANEFile.getFilesForPlatform");
    }

    private final File m_file;
}
