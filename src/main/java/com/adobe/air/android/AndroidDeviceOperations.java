package com.adobe.air.android;

import com.adobe.air.ADTDeviceOperations;

import java.io.File;

/**
 * Device operations on an Android device, through adb.
 */
public class AndroidDeviceOperations implements ADTDeviceOperations
{
    /**
     * @param id the device's serial number, or null for the only device
     */
    public void setDeviceID(String id)
    {
        m_deviceID = id;
    }

    public void setADBLocation(File adb)
    {
        m_adb = adb;
    }

    @Override
    public void listDevices()
    {
        throw new UnsupportedOperationException("Android device operations");
    }

    @Override
    public void installApplication(File pkg)
    {
        throw new UnsupportedOperationException("Android device operations");
    }

    @Override
    public void uninstallApplication(String appId)
    {
        throw new UnsupportedOperationException("Android device operations");
    }

    @Override
    public void launchApplication(String appId, int debuggerPort)
    {
        throw new UnsupportedOperationException("Android device operations");
    }

    @Override
    public void launchApplication(String appId)
    {
        launchApplication(appId, -1);
    }

    @Override
    public String getApplicationVersion(String appId)
    {
        throw new UnsupportedOperationException("Android device operations");
    }

    @Override
    public void installRuntime(File pkg)
    {
        throw new UnsupportedOperationException("Android device operations");
    }

    @Override
    public void uninstallRuntime()
    {
        throw new UnsupportedOperationException("Android device operations");
    }

    @Override
    public String getRuntimeVersion()
    {
        throw new UnsupportedOperationException("Android device operations");
    }

    protected String m_deviceID;
    protected File m_adb;
}
