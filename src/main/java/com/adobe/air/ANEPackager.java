package com.adobe.air;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Packages a native extension (.ane): its descriptor, its SWC and each platform's files.
 */
public class ANEPackager extends ADTPackager
{
    public ANEPackager()
    {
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
        m_platformDescriptors.put(platform, f);
    }

    public void addExtensionFileWithPath(File f, String platform, String archivePath)
    {
        if (!f.exists())
        {
            throw new IllegalArgumentException("File " + f.getPath() + " does not exist");
        }
        m_platformFiles.computeIfAbsent(platform, p -> new TreeMap<String, File>()).put(archivePath, f);
    }

    public void addExtensionFileOrDir(File f, File rootDir, String platform)
    {
        walk(f, rootDir, (file, path) -> addExtensionFileWithPath(file, platform, path));
    }

    @Override
    public void setIntermediateFile(File f)
    {
        m_intermediateFile = f;
    }

    @Override
    public void createPackage() throws GeneralSecurityException, IOException
    {
        throw new UnsupportedOperationException("-target ane");
    }

    private static final List<String> PLATFORMS = Arrays.asList("iPhone-ARM", "iPhone-x86", "appleTV-ARM",
            "appleTV-x86", "Android-ARM", "Android-x86", "Windows-x86", "Windows-x86-64", ANEFile.DEFAULT_PLATFORM);

    protected File m_extensionDescriptor;
    protected File m_swc;
    protected File m_intermediateFile;
    protected final Map<String, File> m_platformDescriptors = new HashMap<String, File>();
    protected final Map<String, SortedMap<String, File>> m_platformFiles = new HashMap<String, SortedMap<String, File>>();
}
