package com.adobe.air.nai;

/**
 * Packages an application as a Linux RPM package.
 */
public class RPMPackager extends NativePackager
{
    public RPMPackager()
    {
        super("rpm", "Linux-x86-64");
    }
}
