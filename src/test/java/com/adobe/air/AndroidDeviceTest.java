/*
 * Drives the jar's Android device commands end to end. Each call appends -platform android and
 * points ADB_DEVICE_DIR at dir/device, whose files the tests read back to see what was launched
 * and forwarded. deviceSession runs an ordered sequence where later steps depend on earlier ones:
 * list, install, launch, runtime install, version checks, then uninstalls, and finally expects
 * device errors once the app is gone. errorPaths checks argument, SDK and device-selection
 * failures.
 */
package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -devices, -installApp, -appVersion, -launchApp, -uninstallApp and the runtime operations against the stand-in adb. */
public class AndroidDeviceTest
{
    @TempDir
    File dir;

    private Adt android(String... args) throws Exception
    {
        // The platform option goes after the caller's arguments, so every command ends with
        // -platform android.
        String[] all = Fixtures.argv(args, "-platform", "android");
        return Adt.runWith(dir, Map.of("ADB_DEVICE_DIR", new File(dir, "device").getPath()), null, all);
    }

    private String device(String file) throws Exception
    {
        return Files.readString(new File(dir, "device/" + file).toPath());
    }

    @Test
    public void deviceSession() throws Exception
    {
        Adt devices = android("-devices");
        assertEquals(0, devices.exit, devices.toString());
        assertTrue(devices.out.contains("STANDIN0001"), devices.toString());

        File apk = Fixtures.apk(dir, "com.example.session", null);
        for (String[] op : new String[][] {{"-installApp", "-package", apk.getPath()},
                {"-launchApp", "-appid", "com.example.session", "-debuggerPort", "7936"},
                {"-installRuntime"}})
        {
            Adt r = android(op);
            assertEquals(0, r.exit, r.toString());
        }
        Adt version = android("-appVersion", "-appid", "com.example.session");
        // 1.2.3 is the versionNumber that Fixtures.apk writes into the namespace 27.0 descriptor.
        assertEquals("1.2.3", version.out.trim(), version.toString());
        // The launched file is expected to hold the app id with an air. prefix.
        assertEquals("air.com.example.session\n", device("launched"));
        assertEquals("tcp:7936 tcp:7936\n", device("forwards"));

        // The expected runtime version is read from the bundled Runtime.apk with aapt rather than
        // written into the test, and the regex keeps only the versionName value.
        String badging = Fixtures.tool(dir, "aapt", "dump", "badging", new File(Adt.JAR.getParentFile(), "android/Runtime.apk").getPath());
        Adt runtime = android("-runtimeVersion");
        assertEquals(badging.replaceAll("(?s).*versionName='([^']*)'.*", "$1"), runtime.out.trim(), runtime.toString());

        for (String[] op : new String[][] {{"-uninstallApp", "-appid", "com.example.session"}, {"-uninstallRuntime"}})
        {
            Adt r = android(op);
            assertEquals(0, r.exit, r.toString());
        }
        // After both uninstalls, querying or removing the app again must fail with the
        // device-error code.
        for (String[] op : new String[][] {{"-appVersion", "-appid", "com.example.session"},
                {"-uninstallApp", "-appid", "com.example.session"}})
        {
            Adt r = android(op);
            assertEquals(ADT.ERROR_DEVICE_ERROR, r.exit, r.toString());
        }
    }

    @Test
    public void errorPaths() throws Exception
    {
        Adt noAppId = android("-launchApp");
        assertTrue(noAppId.exit != 0 && noAppId.err.contains("<app-id> required"), noAppId.toString());

        new File(dir, "empty").mkdir();
        Adt noSdk = android("-devices", "-platformsdk", "empty");
        assertTrue(noSdk.exit != 0 && noSdk.err.contains("-platformsdk does not point to a valid Android SDK"), noSdk.toString());

        Adt otherDevice = android("-appVersion", "-appid", "x", "-device", "OTHER");
        assertEquals(ADT.ERROR_NO_DEVICES, otherDevice.exit, otherDevice.toString());

        // The test expects a file named off in the device folder to leave no device listed, so
        // -devices exits with ERROR_NO_DEVICES.
        new File(dir, "device").mkdir();
        new File(dir, "device/off").createNewFile();
        Adt off = android("-devices");
        assertEquals(ADT.ERROR_NO_DEVICES, off.exit, off.toString());
    }
}
