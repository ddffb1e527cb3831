package com.adobe.air.android;

import java.io.File;

/**
 * An Android SDK folder given with -platformsdk, and the adb inside it.
 */
public class AndroidDeviceSDK
{
    /**
     * @param sdkDir the SDK folder, or null for none
     * @throws IllegalArgumentException when the folder holds no platform-tools/adb
     */
    public AndroidDeviceSDK(File sdkDir)
    {
        if (sdkDir != null)
        {
            boolean isWin = System.getProperty("os.name").startsWith("Win");
            File adb = new File(new File(sdkDir, "platform-tools"), isWin ? "adb.exe" : "adb");
            if (!adb.isFile())
            {
                throw new IllegalArgumentException(sdkDir.getPath() + " is not an Android SDK");
            }
            m_adb = adb;
        }
    }

    /**
     * @return the SDK's adb, or null when no SDK was given
     */
    public File getADBLocation()
    {
        return m_adb;
    }

    private File m_adb;
}
