package com.adobe.air;

import com.adobe.ucf.UCFOutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The package stream a packager writes through. It keeps the application descriptor and has the
 * hooks each kind of package overrides: a repackaged .airi/.air is fed in entry by entry through
 * addAIRFile, which sends the descriptor, the icons and the initial content to their own hooks.
 */
public class ADTOutputStream extends UCFOutputStream
{
    public void setPackager(ADTPackager packager)
    {
        m_packager = packager;
    }

    public void setListener(Listener listener)
    {
        m_listener = listener;
    }

    public void setValidationParams(ApplicationDescriptor.ValidationParams params)
    {
        m_validationParams = params;
    }

    /**
     * @return the descriptor added or read, or null before that
     */
    public ApplicationDescriptor getApplicationDescriptor()
    {
        return m_applicationDescriptor;
    }

    /**
     * Keeps the descriptor. The descriptor entry itself is written by the subclasses that want it.
     */
    public void addApplicationDescriptor(ApplicationDescriptor descriptor, boolean sign) throws IOException
    {
        m_applicationDescriptor = descriptor;
    }

    /**
     * Copies an existing package's entries into this one, leaving out its mimetype, and its
     * signature unless it is a signed package (mimetype MIMETYPE_AIR). The descriptor is read
     * first, so that icons and initial content can be told apart. The platform is not used, and
     * the last parameter is always null.
     *
     * @param mimetype the mimetype the input must have
     */
    public void addAIRFile(ZipFile in, String mimetype, String targetPlatform, Object unused) throws IOException
    {
        if (!mimetype.equals(Utils.getMimetype(new File(in.getName()))))
        {
            throw new InvalidInputException("File " + in.getName() + " is not a package of type " + mimetype);
        }
        ZipEntry descriptor = in.getEntry(ADT.PATH_APP_DESCRIPTOR);
        if (descriptor == null)
        {
            throw new InvalidInputException(in.getName() + " has no " + ADT.PATH_APP_DESCRIPTOR);
        }
        addDescriptorFromZipEntry(descriptor, new ByteArrayInputStream(readEntry(in, descriptor)));
        Set<String> icons = Set.copyOf(m_applicationDescriptor.icons());
        String content = m_applicationDescriptor.initialContent();
        CentralDirectoryReader cdr = new CentralDirectoryReader(in);
        try
        {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();)
            {
                ZipEntry entry = e.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || name.equals("mimetype") || name.equals(ADT.PATH_APP_DESCRIPTOR)
                        || (name.equals("META-INF/signatures.xml") && !mimetype.equals(ADT.MIMETYPE_AIR)))
                {
                    continue;
                }
                long permissions = cdr.searchHeader(name) ? cdr.getPermissions() : DEFAULT_FILE_PERMISSONS;
                // The icon and content hooks reset their stream, so only those entries are held in memory.
                if (icons.contains(name))
                {
                    addIconFromZipEntry(entry, new ByteArrayInputStream(readEntry(in, entry)), permissions);
                }
                else if (name.equals(content))
                {
                    addInitialContentFromZipEntry(entry, new ByteArrayInputStream(readEntry(in, entry)), permissions);
                }
                else
                {
                    addFileFromZipEntry(entry, in.getInputStream(entry), permissions);
                }
            }
        }
        finally
        {
            cdr.close();
        }
    }

    private static byte[] readEntry(ZipFile zip, ZipEntry entry) throws IOException
    {
        try (InputStream in = zip.getInputStream(entry))
        {
            return in.readAllBytes();
        }
    }

    public void addDescriptorFromZipEntry(ZipEntry entry, InputStream data) throws IOException
    {
        addApplicationDescriptor(new ApplicationDescriptor(data), true);
        if (m_validationParams != null)
        {
            getApplicationDescriptor().validate(m_validationParams);
        }
    }

    /**
     * The icon stream supports reset().
     */
    public void addIconFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException
    {
        addFileFromZipEntry(entry, data, permissions);
    }

    /**
     * The content stream supports reset().
     */
    public void addInitialContentFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException
    {
        addFileFromZipEntry(entry, data, permissions);
    }

    /**
     * Adds an entry's bytes at its own name.
     */
    public void addFileFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException
    {
        addFileFromStream(entry.getName(), data, permissions, true);
    }

    /**
     * Copies an entry of another zip to destPath, keeping the given permissions.
     */
    public void addFileFromZipEntry(ZipEntry entry, ZipFile zip, String destPath, long permissions) throws IOException
    {
        addFileFromStream(destPath, zip.getInputStream(entry), permissions, true);
    }

    /**
     * @param in the bytes; null means a resource of the SDK is missing
     */
    public void addFileFromStream(String path, InputStream in, long permissions, boolean addToSignature)
            throws IOException
    {
        if (in == null)
        {
            throw new SDKDamagedException(path);
        }
        FileRecord record = new FileRecord(new Date());
        record.path = path;
        record.permissions = permissions;
        addFile(record, in, addToSignature, permissions != SYMLINK_FILE_PERMISSIONS);
    }

    protected ADTPackager m_packager;
    protected Listener m_listener;
    protected ApplicationDescriptor m_applicationDescriptor;
    protected ApplicationDescriptor.ValidationParams m_validationParams;
}
