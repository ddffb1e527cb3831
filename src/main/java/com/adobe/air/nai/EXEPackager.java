package com.adobe.air.nai;

import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Packages an application as a Windows installer (.exe), made by the SDK's native tool, which
 * also signs it when native signing options are given.
 */
public class EXEPackager extends NativePackager
{
    public EXEPackager()
    {
        super("Windows-x86");
    }

    @Override
    protected void createNativePackage(File air, File work, File output) throws IOException
    {
        File naip = new File(Utils.getSDKLibDir(), "nai/bin/naip.exe");
        if (!naip.exists())
            throw new SDKDamagedException(naip.getPath());
        List<String> command = new ArrayList<String>(List.of(naip.getPath(), "-exe", air.getPath(), output.getPath()));
        if (m_nativeSigningOptions != null)
        {
            add(command, "-keystore", new File(m_nativeSigningOptions.keyStoreFile).getAbsolutePath());
            add(command, "-storepass", m_nativeSigningOptions.storePassword);
            add(command, "-tsa", m_nativeSigningOptions.tsaURL);
        }
        run(command);
    }

    private static void add(List<String> command, String option, String value)
    {
        if (value != null)
        {
            command.add(option);
            command.add(value);
        }
    }
}
