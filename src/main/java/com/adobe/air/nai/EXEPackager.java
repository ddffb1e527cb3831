package com.adobe.air.nai;

import java.io.File;
import java.io.IOException;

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
        runNativeTool("-exe", air.getPath(), output.getPath());
    }
}
