package com.adobe.air.nai;

/**
 * Packages an application as a Linux Debian package.
 */
public class DEBPackager extends NativePackager
{
    public DEBPackager()
    {
        super("deb", "Linux-x86-64");
    }
}
