package com.adobe.air.nai;

/**
 * Packages an application as a Windows folder with its runtime.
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
        super("bundle", platform);
    }
}
