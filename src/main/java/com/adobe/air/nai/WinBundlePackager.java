package com.adobe.air.nai;

import java.io.File;
import java.io.IOException;

/**
 * Packages an application as a Windows folder with its runtime: the application's files, the
 * launcher &lt;filename&gt;.exe and the runtime.
 */
public class WinBundlePackager extends NativePackager
{
    public WinBundlePackager()
    {
        this("Windows-x86");
    }

    /**
     * @param platform "Windows-x86" or "Windows-x86-64"
     */
    public WinBundlePackager(String platform)
    {
        super(platform);
    }

    /**
     * With native signing options, the launcher is signed by the SDK's native tool.
     */
    @Override
    protected void createNativePackage(File air, File work, File output) throws IOException
    {
        extract(air, output);
        File launcher = new File(output, getApplicationDescriptor().filename() + ".exe");
        copyRuntime(output, launcher);
        if (m_nativeSigningOptions != null)
            runNativeTool("-sign", launcher.getPath());
    }
}
