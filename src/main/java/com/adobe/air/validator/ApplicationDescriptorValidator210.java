package com.adobe.air.validator;

/**
 * Namespace 21.0: web contents debugging, iOS multitasking, launch screen and asset catalog.
 */
public class ApplicationDescriptorValidator210 extends ApplicationDescriptorValidator200
{
    public Boolean webContentsDebugging()
    {
        return bool("android/webContentsDebugging");
    }

    public Boolean multiTask()
    {
        return bool("iPhone/multiTask");
    }

    public String launchScreen()
    {
        return text("iPhone/launchScreen");
    }

    public String assetsCar()
    {
        return text("iPhone/assetsCar");
    }
}
