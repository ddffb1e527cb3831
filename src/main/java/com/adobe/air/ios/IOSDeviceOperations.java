package com.adobe.air.ios;

import com.adobe.air.ADTDeviceOperations;

import java.io.File;

/**
 * Device operations on an iOS device, through the SDK's idb tool.
 */
public class IOSDeviceOperations implements ADTDeviceOperations
{
    /**
     * @param id the device id, or null for the only device
     */
    public void setDeviceID(String id)
    {
        m_deviceID = id;
    }

    public void setIDBtoolPath(String path)
    {
        m_idb = path;
    }

    @Override
    public void listDevices()
    {
        throw new UnsupportedOperationException("iOS device operations");
    }

    @Override
    public void installApplication(File pkg)
    {
        throw new UnsupportedOperationException("iOS device operations");
    }

    @Override
    public void uninstallApplication(String appId)
    {
        throw new UnsupportedOperationException("iOS device operations");
    }

    @Override
    public void launchApplication(String appId, int debuggerPort)
    {
        throw new UnsupportedOperationException("iOS device operations");
    }

    @Override
    public void launchApplication(String appId)
    {
        launchApplication(appId, -1);
    }

    @Override
    public String getApplicationVersion(String appId)
    {
        throw new UnsupportedOperationException("iOS device operations");
    }

    @Override
    public void installRuntime(File pkg)
    {
        throw new UnsupportedOperationException("iOS device operations");
    }

    @Override
    public void uninstallRuntime()
    {
        throw new UnsupportedOperationException("iOS device operations");
    }

    @Override
    public String getRuntimeVersion()
    {
        throw new UnsupportedOperationException("iOS device operations");
    }

    protected String m_deviceID;
    protected String m_idb;
}
