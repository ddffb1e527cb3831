/*
 * Builds a native extension package. Inputs are gathered through setters. Platform files are
 * grouped per platform, with platforms in the order first added and paths sorted within each.
 * createPackage writes the mimetype first, then either the fresh content or the entries copied
 * from an intermediate package. It then signs when m_sign is set, closes the stream and moves the
 * temporary file into the output, so setOutput must come before it.
 */
package com.adobe.air;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Packages a native extension (.ane): its descriptor, its SWC and each platform's files.
 */
public class ANEPackager extends ADTPackager
{
    public ANEPackager()
    {
        // The subtype names the temporary file "adt-ane…tmp" in the output's folder.
        super("ane");
    }

    public void setExtensionDescriptor(File f)
    {
        m_extensionDescriptor = f;
    }

    public void setSWC(File f)
    {
        m_swc = f;
    }

    public boolean isSupportedPlatform(String platform)
    {
        // An exact, case-sensitive match against PLATFORMS.
        return PLATFORMS.contains(platform);
    }

    public List<String> supportedPlatforms()
    {
        return PLATFORMS;
    }

    /**
     * Sets a platform's options file (-platformoptions).
     */
    public void setPlatformExtensionDescriptor(File f, String platform)
    {
        // A later call for the same platform replaces the earlier file.
        m_platformDescriptors.put(platform, f);
    }

    public void addExtensionFileWithPath(File f, String platform, String archivePath)
    {
        if (!f.exists())
        {
            throw new IllegalArgumentException("File " + f.getPath() + " does not exist");
        }
        // The first file for a platform creates its sorted map, and a repeated archivePath
        // replaces the earlier file; "lib/a.so" for "Android-ARM" is written at PATH_ANE +
        // "/Android-ARM/lib/a.so".
        m_platformFiles.computeIfAbsent(platform, p -> new TreeMap<String, File>()).put(archivePath, f);
    }

    public void addExtensionFileOrDir(File f, File rootDir, String platform)
    {
        // With rootDir /ext and f "android" holding x.jar, the archive path is "android/x.jar".
        walk(f, rootDir, (file, path) -> addExtensionFileWithPath(file, platform, path));
    }

    @Override
    public void setIntermediateFile(File f)
    {
        // When set, createPackage copies this file's entries instead of the descriptor, the SWC
        // and the platform files.
        m_intermediateFile = f;
    }

    /**
     * Writes the ANE mimetype, the extension descriptor, the SWC's library at the root (so that the
     * package also serves as the SWC), each platform's files under META-INF/ANE/&lt;platform&gt;/ with
     * its options file as platform.xml, and, when m_sign, the signature. With an intermediate file
     * set (-sign), its entries are copied instead, with their stored permissions.
     */
    @Override
    public void createPackage() throws GeneralSecurityException, IOException
    {
        ADTOutputStream stream = getADTStream();
        // Written before either branch, so it is always the first entry.
        stream.addMimeTypeFile(ADT.MIMETYPE_ANE, true);
        if (m_intermediateFile != null)
        {
            addIntermediate(stream);
        }
        else
        {
            // Validated only when m_validate is set; it is dated by the descriptor file's
            // modification time.
            ExtensionDescriptor descriptor = new ExtensionDescriptor(m_extensionDescriptor, m_validate);
            stream.addData(descriptor.getBytes(), ADT.PATH_EXTENSION_DESCRIPTOR,
                    new Date(m_extensionDescriptor.lastModified()), true, true);
            // Fails when no SWC was given; close() then removes the partial temporary file.
            addSWC(stream);
            for (Map.Entry<String, File> options : m_platformDescriptors.entrySet())
            {
                // HashMap order, so the order of the platform.xml entries across platforms is not
                // fixed.
                stream.addFile(options.getValue(), ADT.PATH_ANE + "/" + options.getKey() + "/platform.xml", true);
            }
            // Platforms come in the order they were first added, and each platform's files in path
            // order.
            for (Map.Entry<String, SortedMap<String, File>> platform : m_platformFiles.entrySet())
            {
                for (Map.Entry<String, File> file : platform.getValue().entrySet())
                {
                    stream.addFile(file.getValue(), ADT.PATH_ANE + "/" + platform.getKey() + "/" + file.getKey(), true);
                }
            }
        }
        if (m_sign)
        {
            // Only when m_sign is set; createIntermediate clears it.
            stream.finalizeSig();
        }
        stream.close();
        // Moved only after close, so the output appears only once the package is complete.
        renameOutput();
    }

    private void addSWC(ADTOutputStream stream) throws IOException
    {
        if (m_swc == null)
        {
            throw new InvalidInputException("A SWC is required: -swc <file>");
        }
        try (ZipFile swc = new ZipFile(m_swc))
        {
            ZipEntry library = swc.getEntry(SWC_LIBRARY);
            if (library == null)
            {
                throw new InvalidInputException(m_swc.getPath() + " has no " + SWC_LIBRARY);
            }
            // The library is required and the catalog is optional; a missing catalog is skipped.
            // Both keep their SWC names and times.
            for (ZipEntry entry : new ZipEntry[] { library, swc.getEntry(SWC_CATALOG) })
            {
                if (entry != null)
                {
                    try (InputStream in = swc.getInputStream(entry))
                    {
                        stream.addData(in.readAllBytes(), entry.getName(), new Date(entry.getTime()), true, true);
                    }
                }
            }
        }
    }

    private void addIntermediate(ADTOutputStream stream) throws IOException
    {
        if (!ADT.MIMETYPE_ANE.equals(Utils.getMimetype(m_intermediateFile)))
        {
            throw new InvalidInputException(m_intermediateFile.getPath() + " is not a native extension package");
        }
        try (ZipFile in = new ZipFile(m_intermediateFile))
        {
            CentralDirectoryReader cdr = new CentralDirectoryReader(in);
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();)
            {
                ZipEntry entry = e.nextElement();
                String name = entry.getName();
                // Skips the mimetype, which is already written, and the old signature, which a new
                // one replaces when m_sign is set; entries that searchHeader does not find are not
                // copied.
                if (!entry.isDirectory() && !name.equals("mimetype") && !name.equals("META-INF/signatures.xml")
                        && cdr.searchHeader(name))
                {
                    stream.addFileFromZipEntry(entry, in, name, cdr.getPermissions());
                }
            }
            cdr.close();
        }
    }

    /**
     * The accepted platform names, including the default platform.
     */
    private static final List<String> PLATFORMS = Arrays.asList("iPhone-ARM", "iPhone-x86", "appleTV-ARM",
            "appleTV-x86", "Android-ARM", "Android-x86", "Windows-x86", "Windows-x86-64", "MacOS-x86-64", "Linux-x86-64",
            ANEFile.DEFAULT_PLATFORM);

    protected File m_extensionDescriptor;
    protected File m_swc;
    protected File m_intermediateFile;
    protected final Map<String, File> m_platformDescriptors = new HashMap<String, File>();
    /**
     * A LinkedHashMap keeps platforms in the order they were first added.
     */
    protected final Map<String, SortedMap<String, File>> m_platformFiles = new LinkedHashMap<String, SortedMap<String, File>>();

    private static final String SWC_LIBRARY = "library.swf";
    private static final String SWC_CATALOG = "catalog.xml";
}
