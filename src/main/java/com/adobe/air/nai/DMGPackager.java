package com.adobe.air.nai;

/**
 * Packages an application as a Mac disk image (.dmg).
 */
public class DMGPackager extends NativePackager
{
    public DMGPackager()
    {
        super("dmg", "MacOS-x86-64");
    }
}
