/*
 * Exercises simulator commands through the jar as if on a Mac. sim passes -Dos.name=Mac OS X ahead
 * of -jar, puts stubs/bin first on PATH, points SIMULATOR_DEVICES at dir/sim and adds the
 * simulator options after the test's arguments. A simulator build and a device build are made once
 * for the whole class, while each test gets a fresh dir. Tests find a device folder by its name
 * file and read its apps, state and launched entries. The last test runs without the Mac settings
 * to check the refusal.
 */
package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * iOS simulator operations (-device ios-simulator) through the built jar, run as on a Mac (os.name), against the
 * stand-in developer tree (simctl, Simulator.app) and stubs/bin (open) on PATH.
 */
public class IOSSimulatorTest
{
    @TempDir
    static File packages;

    static File simIpa, deviceIpa;

    @TempDir
    File dir;

    @BeforeAll
    static void makePackages() throws Exception
    {
        // Separate folders keep the two builds from overwriting each other's app.xml, app.swf,
        // keystore and profile, which Fixtures.ipa writes under fixed names.
        File sim = new File(packages, "sim"), device = new File(packages, "device");
        sim.mkdir();
        device.mkdir();
        simIpa = Fixtures.ipa(sim, "ipa-test-interpreter-simulator");
        deviceIpa = Fixtures.ipa(device, "ipa-test-interpreter");
    }

    private Adt sim(String deviceType, String... args) throws Exception
    {
        Map<String, String> env = new HashMap<>();
        env.put("SIMULATOR_DEVICES", new File(dir, "sim").getPath());
        env.put("PATH", Fixtures.STUBS_PATH);
        // Without a device type the tests expect installs to land on the iPhone 6 device;
        // AIR_IOS_SIMULATOR_DEVICE selects another one by name.
        if (deviceType != null)
            env.put("AIR_IOS_SIMULATOR_DEVICE", deviceType);
        // -Dos.name is placed first so Adt.runWith passes it to the JVM rather than to the tool.
        return Adt.runWith(dir, env, null, Fixtures.argv("-Dos.name=Mac OS X", args, "-platform", "ios",
                "-device", "ios-simulator", "-platformsdk", Fixtures.SIMULATOR_SDK));
    }

    /** The stand-in simulator's folder of the device with this name. */
    private File device(String name) throws Exception
    {
        // Must be called after a command has created dir/sim: listFiles gives null for a missing
        // folder, and the loop would then throw.
        for (File d : new File(dir, "sim").listFiles())
            if (Files.readString(new File(d, "name").toPath()).trim().equals(name))
                return d;
        throw new AssertionError("no simulator device " + name);
    }

    @Test
    public void installVersionLaunchUninstall() throws Exception
    {
        Adt install = sim(null, "-installApp", "-package", simIpa.getPath());
        assertEquals(0, install.exit, install.toString());
        File iphone6 = device("iPhone 6");
        assertTrue(new File(iphone6, "apps/com.example.test").isDirectory());

        Adt version = sim(null, "-appVersion", "-appid", "com.example.test");
        assertEquals("1.2.3", version.out.trim(), version.toString());

        Adt launch = sim(null, "-launchApp", "-appid", "com.example.test");
        assertEquals(0, launch.exit, launch.toString());
        // Launching is expected to boot the device first, and the boot is recorded in its state
        // file.
        assertEquals("Booted", Files.readString(new File(iphone6, "state").toPath()).trim());
        assertEquals("com.example.test", Files.readString(new File(iphone6, "launched").toPath()).trim());

        Adt uninstall = sim(null, "-uninstallApp", "-appid", "com.example.test");
        assertEquals(0, uninstall.exit, uninstall.toString());
        assertFalse(new File(iphone6, "apps/com.example.test").exists());
        Adt gone = sim(null, "-appVersion", "-appid", "com.example.test");
        // Unlike the device tests, this failure is checked by its message, not by a specific exit
        // code.
        assertTrue(gone.exit != 0 && gone.err.contains("Application is not installed"), gone.toString());
    }

    @Test
    public void deviceBuildIsRefused() throws Exception
    {
        Adt install = sim(null, "-installApp", "-package", deviceIpa.getPath());
        // A package from the device target must be refused by the simulator install with exit 14.
        assertEquals(14, install.exit, install.toString());
        assertTrue(install.err.contains("Application architecture is not supported on iOS simulator"), install.toString());
    }

    @Test
    public void deviceTypeRefusalsAndMacOnly() throws Exception
    {
        Adt install = sim("iPhone 7", "-installApp", "-package", simIpa.getPath());
        assertEquals(0, install.exit, install.toString());
        assertTrue(new File(device("iPhone 7"), "apps/com.example.test").isDirectory());
        // Only the named device gets the app and the default iPhone 6 stays empty; each test has
        // its own dir, so no install from another test is present.
        assertFalse(new File(device("iPhone 6"), "apps/com.example.test").exists());

        for (String[] refused : new String[][] {{"-devices", "List devices is not supported on ios-simulator"},
                {"-installRuntime", "Runtime install/uninstall is not supported on ios-simulator"},
                {"-uninstallRuntime", "Runtime install/uninstall not supported on ios-simulator"}})
        {
            Adt r = sim(null, refused[0]);
            assertEquals(12, r.exit, r.toString());
            assertTrue(r.err.contains(refused[1]), r.toString());
        }

        // Adt.run sets no os.name override, so the JVM's own value applies; the asserted refusal
        // means this check assumes the tests do not run on macOS.
        Adt linux = Adt.run(dir, "-appVersion", "-platform", "ios", "-device", "ios-simulator", "-platformsdk", Fixtures.SIMULATOR_SDK,
                "-appid", "com.example.test");
        assertTrue(linux.exit != 0 && linux.err.contains("Simulator operations are only supported on mac."),
                linux.toString());
    }
}
