package com.adobe.air;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A native extension package (.ane) found for an application. An application gets the extension
 * descriptor and one platform's folder, META-INF/ANE/&lt;platform&gt;/ (every platform's for
 * "ALL").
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
        ZipEntryIterator(ZipFile zip, List<ZipEntry> entries)
        {
            m_zip = zip;
            m_entries = entries;
        }

        public ZipFile getZipFile()
        {
            return m_zip;
        }

        @Override
        public Iterator<ZipEntry> iterator()
        {
            return m_entries.iterator();
        }

        private final ZipFile m_zip;
        private final List<ZipEntry> m_entries;
    }

    public ANEFile(File f) throws IOException
    {
        m_file = f;
        try (ZipFile zip = new ZipFile(f))
        {
            ZipEntry descriptor = zip.getEntry(ADT.PATH_EXTENSION_DESCRIPTOR);
            if (descriptor == null)
            {
                throw new InvalidInputException(f.getPath() + " is not a native extension package: it has no "
                        + ADT.PATH_EXTENSION_DESCRIPTOR);
            }
            try (InputStream in = zip.getInputStream(descriptor))
            {
                m_descriptor = new ExtensionDescriptor(in);
            }
            m_signed = zip.getEntry("META-INF/signatures.xml") != null;
        }
    }

    public File getFile()
    {
        return m_file;
    }

    public String id()
    {
        return m_descriptor.id();
    }

    public ExtensionDescriptor getDescriptor()
    {
        return m_descriptor;
    }

    /**
     * @param platform a platform name, or "ALL" for any
     * @return whether the extension has an implementation for the platform of a kind allowed:
     *         bundled with the application or installed on the device
     */
    public boolean supportsPlatform(String platform, boolean allowAppBundled, boolean allowDeviceBundled)
    {
        for (String name : m_descriptor.platforms())
        {
            if ((platform.equals("ALL") || platform.equals(name))
                    && (allowAppBundled && m_descriptor.isApplicationDeployment(name)
                            || allowDeviceBundled && m_descriptor.isDeviceDeployment(name)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the highest SWF version among that platform's SWFs, 0 when it has none
     */
    public int getMaxSWFVersion(String platform) throws IOException
    {
        ZipEntryIterator files = getFilesForPlatform(platform);
        int max = 0;
        try (ZipFile zip = files.getZipFile())
        {
            for (ZipEntry entry : files)
            {
                if (entry.getName().endsWith(".swf"))
                {
                    try (InputStream in = zip.getInputStream(entry))
                    {
                        // The version is the fourth byte of the header, compressed or not.
                        byte[] header = in.readNBytes(4);
                        max = (header.length < 4) ? max : Math.max(max, header[3] & 0xff);
                    }
                }
            }
        }
        return max;
    }

    public boolean isSigned()
    {
        return m_signed;
    }

    /**
     * @return the extension descriptor and the files of the platform's folder; the zip stays open
     *         for reading them
     */
    public ZipEntryIterator getFilesForPlatform(String platform) throws IOException
    {
        String folder = ADT.PATH_ANE + "/" + (platform.equals("ALL") ? "" : platform + "/");
        ZipFile zip = new ZipFile(m_file);
        List<ZipEntry> entries = new ArrayList<ZipEntry>();
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
        {
            ZipEntry entry = e.nextElement();
            if (!entry.isDirectory() && (entry.getName().equals(ADT.PATH_EXTENSION_DESCRIPTOR)
                    || entry.getName().startsWith(folder)))
            {
                entries.add(entry);
            }
        }
        return new ZipEntryIterator(zip, entries);
    }

    private final File m_file;
    private final ExtensionDescriptor m_descriptor;
    private final boolean m_signed;
}
