package com.adobe.air.validator;

import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.InvalidInputException;

import java.awt.Dimension;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Base of the application descriptor validators, one per namespace; each namespace's class
 * extends the one of the namespace before it. This level checks the files the descriptor names.
 */
public abstract class ApplicationDescriptorValidator extends DescriptorValidator
{
    /**
     * @return the initial window's content path, or null
     */
    public abstract String initialContent();

    /**
     * @return the declared icon paths, keyed by their size in pixels
     */
    public abstract Map<Integer, String> appIcons();

    public File getRootContentFile(Map<String, File> sources) throws InvalidInputException
    {
        String content = initialContent();
        File f = (content == null) ? null : sources.get(content);
        if (f == null)
        {
            throw new InvalidInputException("Initial content " + content + " is not among the package files");
        }
        return f;
    }

    /**
     * The initial content must be among the sources and be a SWF, or an HTML file if allowed.
     */
    public void validateRootContentFile(Map<String, File> sources, boolean allowHTML)
    {
        String content = initialContent();
        if (content == null)
        {
            return;
        }
        File f = sources.get(content);
        if (f == null)
        {
            addError(106, content);
            return;
        }
        try (InputStream in = new FileInputStream(f))
        {
            validateRootContentFile(in, allowHTML);
        }
        catch (IOException e)
        {
            addError(106, content);
        }
    }

    /**
     * The same check on the content's bytes; the stream is read but not closed.
     */
    public void validateRootContentFile(InputStream in, boolean allowHTML)
    {
        String content = initialContent();
        String magic;
        try
        {
            magic = new String(in.readNBytes(3), StandardCharsets.ISO_8859_1);
        }
        catch (IOException e)
        {
            magic = "";
        }
        if (magic.equals("FWS") || magic.equals("CWS") || magic.equals("ZWS"))
        {
            return;
        }
        String lower = String.valueOf(content).toLowerCase();
        if (!allowHTML)
        {
            addError(107, content);
        }
        else if (!lower.endsWith(".html") && !lower.endsWith(".htm"))
        {
            addError(108, content);
        }
    }

    /**
     * Every declared icon must be among the sources and be a PNG of its declared size.
     */
    public void validateImageFiles(Map<String, File> sources, boolean allowCrushedPNG)
    {
        for (String path : getIcons())
        {
            File f = sources.get(path);
            if (f == null)
            {
                addError(106, path);
                continue;
            }
            try (InputStream in = new FileInputStream(f))
            {
                validateImage(in, path, allowCrushedPNG);
            }
            catch (IOException e)
            {
                addError(109, path);
            }
        }
    }

    /**
     * Checks one icon's PNG header and size; a crushed PNG (CgBI chunk first) only if allowed.
     * The stream is read but not closed.
     */
    public void validateImage(InputStream in, String name, boolean allowCrushedPNG)
    {
        DataInputStream d = new DataInputStream(in);
        try
        {
            if (!Arrays.equals(d.readNBytes(8), PNG_SIGNATURE))
            {
                addError(109, name);
                return;
            }
            int length = d.readInt();
            String type = new String(d.readNBytes(4), StandardCharsets.ISO_8859_1);
            if (type.equals("CgBI") && allowCrushedPNG)
            {
                d.skipNBytes(length + 4);
                d.readInt();
                type = new String(d.readNBytes(4), StandardCharsets.ISO_8859_1);
            }
            if (!type.equals("IHDR"))
            {
                addError(109, name);
                return;
            }
            int width = d.readInt();
            int height = d.readInt();
            Dimension expected = getIconDimension(name);
            if (expected != null && (width != expected.width || height != expected.height))
            {
                addError(110, name, width + "x" + height, expected.width + "x" + expected.height);
            }
        }
        catch (IOException e)
        {
            addError(109, name);
        }
    }

    /**
     * @return the size declared for the icon at that path, or null when it is not an icon
     */
    public Dimension getIconDimension(String path)
    {
        for (Map.Entry<Integer, String> e : appIcons().entrySet())
        {
            if (e.getValue().equals(path))
            {
                return new Dimension(e.getKey(), e.getKey());
            }
        }
        return null;
    }

    public Collection<String> getIcons()
    {
        return appIcons().values();
    }

    /**
     * @return the highest SWF version this namespace allows, from its API level
     */
    public int getMaximumSWFVersion()
    {
        int api = ApplicationDescriptor.GetAPIVersionForNSURI(m_root.getNamespaceURI());
        return Math.max(10, (api + 11) / 2);
    }

    public String getLSMinimumSystemVersion()
    {
        return text("macOS/minimumSystemVersion");
    }

    private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
}
