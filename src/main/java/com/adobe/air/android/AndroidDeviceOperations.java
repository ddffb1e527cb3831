package com.adobe.air.android;

import com.adobe.air.ADT;
import com.adobe.air.ADTDeviceOperations;
import com.adobe.air.ADTException;
import com.adobe.air.InvalidInputException;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Device operations on an Android device, through adb. An application's package on the device is
 * "air." followed by its id; the runtime's is the package of the SDK's lib/android/Runtime.apk.
 */
public class AndroidDeviceOperations implements ADTDeviceOperations
{
    private static final String APP_PACKAGE_PREFIX = "air.";
    private static final String RUNTIME_PACKAGE = "shared.runtime";
    private static final String RUNTIME_APK = "android" + File.separator + "Runtime.apk";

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
    public void listDevices() throws IOException
    {
        List<String> devices = getDevices();
        System.out.println("List of attached devices:");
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
            throw new InvalidInputException("Missing <apk-file>");
        }
        install(pkg);
    }

    @Override
    public void uninstallApplication(String appId) throws IOException
    {
        checkDevice();
        runADB("Failed to uninstall " + appId, "uninstall", APP_PACKAGE_PREFIX + appId);
    }

    @Override
    public void launchApplication(String appId, int debuggerPort) throws IOException
    {
        checkDevice();
        if (debuggerPort != -1)
        {
            String port = "tcp:" + debuggerPort;
            runADB("Failed to forward port " + debuggerPort, "forward", port, port);
        }
        runADB("Failed to launch " + appId, "shell", "monkey", "-p", APP_PACKAGE_PREFIX + appId, "-c",
                "android.intent.category.LAUNCHER", "1");
    }

    @Override
    public void launchApplication(String appId) throws IOException
    {
        launchApplication(appId, -1);
    }

    @Override
    public String getApplicationVersion(String appId) throws IOException
    {
        return getVersion(APP_PACKAGE_PREFIX + appId, "Application " + appId);
    }

    @Override
    public void installRuntime(File pkg) throws IOException
    {
        if (pkg == null)
        {
            pkg = new File(Utils.getSDKLibDir(), RUNTIME_APK);
            if (!pkg.isFile())
            {
                throw new SDKDamagedException(pkg.getPath());
            }
        }
        install(pkg);
    }

    @Override
    public void uninstallRuntime() throws IOException
    {
        checkDevice();
        runADB("Failed to uninstall the runtime", "uninstall", RUNTIME_PACKAGE);
    }

    @Override
    public String getRuntimeVersion() throws IOException
    {
        return getVersion(RUNTIME_PACKAGE, "The runtime");
    }

    private void install(File pkg) throws IOException
    {
        if (!pkg.isFile())
        {
            throw new InvalidInputException("Cannot find <apk-file> " + pkg.getPath());
        }
        checkDevice();
        runADB("Failed to install " + pkg.getPath(), "install", "-r", pkg.getAbsolutePath());
    }

    /**
     * @param what names the package in the error when it is not installed
     * @return the version name of a package on the device
     */
    private String getVersion(String packageName, String what) throws IOException
    {
        checkDevice();
        String dump = runADB("Failed to read the version of " + packageName, "shell", "dumpsys", "package", packageName);
        for (String line : dump.split("\r?\n"))
        {
            line = line.trim();
            if (line.startsWith("versionName="))
            {
                return line.substring("versionName=".length());
            }
        }
        throw new ADTException(what + " is not installed", ADT.ERROR_DEVICE_ERROR);
    }

    /**
     * Fails unless exactly the device the operation is meant for is attached: the one named with
     * -device, or the only one.
     */
    private void checkDevice() throws IOException
    {
        List<String> devices = getDevices();
        if (m_deviceID == null && devices.size() > 1)
        {
            throw new ADTException("More than one device attached; choose one with -device", ADT.ERROR_DEVICE_ERROR);
        }
        if (m_deviceID != null && !devices.contains(m_deviceID))
        {
            throw new ADTException("Device " + m_deviceID + " not found", ADT.ERROR_NO_DEVICES);
        }
    }

    /**
     * @return the serial numbers of the devices adb lists as ready ("device"), leaving out those
     *         offline or unauthorized; there is at least one
     */
    private List<String> getDevices() throws IOException
    {
        List<String> devices = new ArrayList<String>();
        for (String line : runADB("Failed to list devices", "devices").split("\r?\n"))
        {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2 && fields[1].equals("device"))
            {
                devices.add(fields[0]);
            }
        }
        if (devices.isEmpty())
        {
            throw new ADTException("No devices found", ADT.ERROR_NO_DEVICES);
        }
        return devices;
    }

    /**
     * Runs adb, on the -device when one was given.
     *
     * @param failure what the error message says when adb fails, followed by what adb printed
     * @return what adb printed on stdout
     */
    private String runADB(String failure, String... args) throws IOException
    {
        List<String> command = new ArrayList<String>();
        command.add(m_adb.getPath());
        if (m_deviceID != null)
        {
            command.add("-s");
            command.add(m_deviceID);
        }
        command.addAll(Arrays.asList(args));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int exit;
        try
        {
            exit = Utils.run(command, out, err);
        }
        catch (IOException e)
        {
            throw new ADTException("Cannot run " + m_adb.getPath() + ": " + e.getMessage(), ADT.ERROR_MISSING_DEVICE_SDK);
        }
        String output = out.toString(StandardCharsets.UTF_8);
        if (exit != 0)
        {
            throw new ADTException(failure + ": " + (err.toString(StandardCharsets.UTF_8) + output).trim(), ADT.ERROR_DEVICE_ERROR);
        }
        return output;
    }

    protected String m_deviceID;
    protected File m_adb;
}
