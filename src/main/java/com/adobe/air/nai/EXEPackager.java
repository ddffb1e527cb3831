package com.adobe.air.nai;

/**
 * Packages an application as a Windows installer (.exe).
 */
public class EXEPackager extends NativePackager
{
    public EXEPackager()
    {
        super("exe", "Windows-x86");
    }
}
