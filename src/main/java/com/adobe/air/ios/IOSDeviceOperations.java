package com.adobe.air.ios;

import com.adobe.air.ADT;
import com.adobe.air.ADTDeviceOperations;
import com.adobe.air.ADTException;
import com.adobe.air.InvalidInputException;
import com.adobe.air.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Device operations on an iOS device, through the SDK's idb tool. idb takes an optional
 * "-device <id>" and then one command: -devices (one "<id>\t<name>" line per attached device),
 * -install <ipa>, -uninstall <app-id>, -launch <app-id> or -apps (one "<app-id>\t<version>" line
 * per installed application). It ends with 0 on success, 2 when no device is attached and 1 on any
 * other failure, with its message on stderr.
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
    public void listDevices() throws IOException
    {
        String[] lines = runIDB("-devices").split("\n");
        List<String> devices = new ArrayList<String>();
        for (String line : lines)
        {
            if (line.indexOf('\t') > 0)
            {
                devices.add(line);
            }
        }
        if (devices.isEmpty())
        {
            throw new ADTException("No devices found", ADT.ERROR_NO_DEVICES);
        }
        System.out.println("List of attached devices:");
        System.out.println("Id\tName");
        for (String device : devices)
        {
            System.out.println(device);
        }
    }

    @Override
    public void installApplication(File pkg) throws IOException
    {
        if (pkg == null)
        {
            throw new InvalidInputException("Missing <ipa-file> ");
        }
        if (!pkg.exists())
        {
            throw new InvalidInputException("Cannot find <ipa-file> " + pkg.getPath());
        }
        runIDB("-install", pkg.getAbsolutePath());
    }

    @Override
    public void uninstallApplication(String appId) throws IOException
    {
        runIDB("-uninstall", appId);
    }

    /** The application runs on the device, so there is no port to forward: debuggerPort is not used. */
    @Override
    public void launchApplication(String appId, int debuggerPort) throws IOException
    {
        runIDB("-launch", appId);
    }

    @Override
    public void launchApplication(String appId) throws IOException
    {
        launchApplication(appId, -1);
    }

    @Override
    public String getApplicationVersion(String appId) throws IOException
    {
        for (String line : runIDB("-apps").split("\n"))
        {
            String[] fields = line.split("\t");
            if (fields.length == 2 && fields[0].equals(appId))
            {
                return fields[1];
            }
        }
        throw new ADTException("Application is not installed", ADT.ERROR_DEVICE_ERROR);
    }

    /** Each iOS application carries its own runtime: there is none to install, remove or query. */
    @Override
    public void installRuntime(File pkg) throws IOException
    {
        throw new InvalidInputException("Runtime install/uninstall is not supported on iOS devices");
    }

    @Override
    public void uninstallRuntime() throws IOException
    {
        throw new InvalidInputException("Runtime install/uninstall is not supported on iOS devices");
    }

    @Override
    public String getRuntimeVersion()
    {
        return null;
    }

    /** Runs idb with the device option and the given command; returns what it printed on stdout. */
    private String runIDB(String... args) throws IOException
    {
        List<String> command = new ArrayList<String>();
        command.add(m_idb);
        if (m_deviceID != null)
        {
            command.add("-device");
            command.add(m_deviceID);
        }
        command.addAll(Arrays.asList(args));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int status = Utils.run(command, out, err);
        if (status != 0)
        {
            throw new ADTException(err.toString(StandardCharsets.UTF_8).trim(),
                    status == 2 ? ADT.ERROR_NO_DEVICES : ADT.ERROR_DEVICE_ERROR);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    protected String m_deviceID;
    protected String m_idb;
}
