package com.adobe.air.validator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;

/**
 * Namespace 3.7: SWFs kept outside an iOS package, and devices forced to CPU rendering.
 */
public class ApplicationDescriptorValidator37 extends ApplicationDescriptorValidator36
{
    /**
     * Reads the package file that iPhone/externalSwfs names (one SWF path a line); it and every
     * SWF it lists must be among the sources.
     */
    public void validateExternalSwfs(Map<String, File> sources)
    {
        String listPath = text("iPhone/externalSwfs");
        if (listPath == null)
        {
            return;
        }
        File list = sources.get(listPath);
        if (list == null)
        {
            addError(106, listPath);
            return;
        }
        m_externalSwfs = new HashSet<String>();
        try
        {
            for (String line : Files.readAllLines(list.toPath()))
            {
                line = line.trim();
                if (line.isEmpty())
                {
                    continue;
                }
                m_externalSwfs.add(line);
                if (!sources.containsKey(line))
                {
                    addError(106, line);
                }
            }
        }
        catch (IOException e)
        {
            addError(106, listPath);
        }
    }

    public String iosRenderModeCPUDevices()
    {
        return text("iPhone/forceCPURenderModeForDevices");
    }

    /**
     * @return the SWFs read by validateExternalSwfs, or null
     */
    public HashSet<String> externalSwfs()
    {
        return m_externalSwfs;
    }

    private HashSet<String> m_externalSwfs;
}
