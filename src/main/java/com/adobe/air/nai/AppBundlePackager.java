package com.adobe.air.nai;

/**
 * Packages an application as a Mac application bundle (.app) with its runtime.
 */
public class AppBundlePackager extends NativePackager
{
    public AppBundlePackager()
    {
        super("bundle", "MacOS-x86-64");
    }
}
