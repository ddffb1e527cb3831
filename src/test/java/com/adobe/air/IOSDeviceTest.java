/*
 * Exercises iOS device commands through the jar, with IDB_DEVICES pointing at a folder holding one
 * subfolder per device, each with a name file. device creates such a folder, and the tests read
 * back its launched file and apps folder to see what the commands did.
 * installVersionLaunchUninstall relies on its step order, since version, launch and uninstall need
 * the earlier install. The other tests check device listing and the refusals for an unknown
 * device, a missing package and a runtime install.
 */
package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** iOS device operations (-platform ios) through the built jar, against the stand-in idb and its device folder. */
public class IOSDeviceTest
{
    @TempDir
    File dir;

    private Adt ios(File devices, String... args) throws Exception
    {
        // As in the Android tests, -platform ios is appended after the test's own arguments.
        return Adt.runWith(dir, Map.of("IDB_DEVICES", devices.getPath()), null,
                Fixtures.argv(args, "-platform", "ios"));
    }

    private File device(String id) throws Exception
    {
        // The folder name is the device id; -devices is expected to print it, a tab, then the text
        // of the name file.
        File device = new File(dir, "devices/" + id);
        device.mkdirs();
        Files.writeString(new File(device, "name").toPath(), "Test iPhone\n");
        return device;
    }

    @Test
    public void devicesListsTheAttachedDevice() throws Exception
    {
        device("00008030-00AA");
        Adt list = ios(new File(dir, "devices"), "-devices");
        assertEquals(0, list.exit, list.toString());
        assertTrue(list.out.contains("00008030-00AA\tTest iPhone"), list.toString());

        File none = new File(dir, "none");
        none.mkdir();
        Adt empty = ios(none, "-devices");
        // An empty devices folder must make -devices fail with exit 15 rather than print an empty
        // list.
        assertEquals(15, empty.exit, empty.toString());
    }

    @Test
    public void installVersionLaunchUninstall() throws Exception
    {
        File device = device("00008030-00AA"), devices = device.getParentFile();
        // The ipa-test-interpreter target builds the device package, and Fixtures.ipa gives it the
        // id com.example.test and version 1.2.3.
        File ipa = Fixtures.ipa(dir, "ipa-test-interpreter");

        Adt install = ios(devices, "-installApp", "-package", ipa.getPath());
        assertEquals(0, install.exit, install.toString());
        Adt version = ios(devices, "-appVersion", "-appid", "com.example.test");
        assertEquals("1.2.3", version.out.trim(), version.toString());
        Adt launch = ios(devices, "-launchApp", "-appid", "com.example.test");
        assertEquals(0, launch.exit, launch.toString());
        assertEquals("com.example.test", Files.readString(new File(device, "launched").toPath()).trim());
        Adt uninstall = ios(devices, "-uninstallApp", "-appid", "com.example.test");
        assertEquals(0, uninstall.exit, uninstall.toString());
        assertFalse(new File(device, "apps/com.example.test").exists());
        Adt gone = ios(devices, "-appVersion", "-appid", "com.example.test");
        // After uninstall the same query fails with 14, the code also expected below for an
        // unknown device id.
        assertEquals(14, gone.exit, gone.toString());
    }

    @Test
    public void unknownDeviceMissingPackageAndRuntime() throws Exception
    {
        File devices = device("00008030-00AA").getParentFile();
        Adt unknown = ios(devices, "-appVersion", "-device", "0000-NONE", "-appid", "com.example.test");
        assertEquals(14, unknown.exit, unknown.toString());
        assertTrue(unknown.err.contains("0000-NONE"), unknown.toString());

        Adt noPackage = ios(devices, "-installApp");
        // A missing -package and the unsupported runtime install both exit 12, and only the
        // message tells them apart.
        assertEquals(12, noPackage.exit, noPackage.toString());
        assertTrue(noPackage.err.contains("Missing <ipa-file>"), noPackage.toString());

        Adt runtime = ios(devices, "-installRuntime");
        assertEquals(12, runtime.exit, runtime.toString());
        assertTrue(runtime.err.contains("not supported on iOS devices"), runtime.toString());
    }
}
