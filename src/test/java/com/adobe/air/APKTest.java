/*
 * Packages one small application as Android APKs through the command-line tool. The results are
 * checked with aapt, jarsigner and unzip, and by reading entries directly. Before each test,
 * inputs writes a fresh keystore, a 27.0 descriptor for com.example.apk and a SWF into that test's
 * own directory. pack and entry are shortcuts for writing and reading out.apk. Tests cover the
 * manifest and its additions, RSA and EC JAR signatures, an APK built from a prepared .airi, debug
 * and download-URL assets, captive-runtime architectures and option errors.
 */
package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -package -target apk, apk-debug, apk-emulator and apk-captive-runtime, through the built jar. */
public class APKTest
{
    @TempDir
    File dir;

    /**
     * Recreated before each test inside that test's directory.
     */
    File keystore;

    @BeforeEach
    public void inputs() throws Exception
    {
        keystore = Fixtures.keystore(dir, "cert.p12");
        Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.apk", null);
        Fixtures.swf(dir, "app.swf", 10);
    }

    /** -package with the given options between -target and the signing options. */
    private Adt pack(String... options) throws Exception
    {
        // The given options sit between -package and the signing options, and the output and
        // inputs are fixed, so every call writes out.apk from app.xml and app.swf.
        return Adt.run(dir, Fixtures.argv("-package", options, Fixtures.signing(keystore), "out.apk", "app.xml", "app.swf"));
    }

    private String entry(String name) throws Exception
    {
        // Tests compare its result with null to tell whether an entry is absent.
        return Fixtures.entry(new File(dir, "out.apk"), name);
    }

    @Test
    public void apkHasManifestAssetsRuntimeAndJarSignature() throws Exception
    {
        // Adds a version label and manifest additions asking for automatic install location, the
        // INTERNET permission and a debuggable application.
        File apk = Fixtures.apk(dir, "com.example.apk", "<versionLabel>Beta 3</versionLabel>\n"
                + "<android><manifestAdditions><![CDATA[<manifest android:installLocation=\"auto\">"
                + "<uses-permission android:name=\"android.permission.INTERNET\"/>"
                + "<application android:debuggable=\"true\"/></manifest>]]></manifestAdditions></android>");

        String badging = Fixtures.tool(dir, "aapt", "dump", "badging", apk.getPath());
        // The package name gets an air. prefix, and versionName is taken from versionLabel.
        assertTrue(badging.contains("package: name='air.com.example.apk' versionCode='1002003' versionName='Beta 3'"), badging);
        assertTrue(badging.contains("application-label:'Test App'"), badging);
        assertTrue(badging.contains("install-location:'auto'"), badging);
        assertTrue(badging.contains("uses-permission: name='android.permission.INTERNET'"), badging);
        assertTrue(badging.contains("application-debuggable"), badging);

        String verify = Fixtures.tool(dir, "jarsigner", "-verify", apk.getPath());
        assertTrue(verify.contains("jar verified."), verify);

        String list = Fixtures.tool(dir, "unzip", "-l", apk.getPath());
        // Each name is matched as " name\n", so it cannot match only the tail or start of a longer
        // path.
        for (String name : new String[] { "AndroidManifest.xml", "resources.arsc", "assets/app.swf",
                "assets/META-INF/AIR/application.xml", "lib/armeabi-v7a/libCore.so", "META-INF/MANIFEST.MF",
                "META-INF/CERT.SF", "META-INF/CERT.RSA" })
            assertTrue(list.contains(" " + name + "\n"), name + "\n" + list);
        // The default apk target has neither an x86 library nor a debug file.
        assertTrue(!list.contains("lib/x86/") && !list.contains("META-INF/AIR/debug"), list);
    }

    @Test
    public void apkFromIntermediatePackage() throws Exception
    {
        // Replaces the descriptor with one listing desktop and mobileDevice profiles before both
        // builds.
        Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.apk",
                "<supportedProfiles>desktop mobileDevice</supportedProfiles>");
        Files.writeString(new File(dir, "notes.txt").toPath(), "notes");
        Adt prepared = Adt.run(dir, "-prepare", "in.airi", "app.xml", "app.swf", "notes.txt");
        assertEquals(0, prepared.exit, prepared.toString());
        Adt fromFiles = Adt.run(dir, Fixtures.argv("-package", "-target", "apk", Fixtures.signing(keystore), "files.apk",
                "app.xml", "app.swf", "notes.txt"));
        assertEquals(0, fromFiles.exit, fromFiles.toString());
        Adt fromAiri = Adt.run(dir, Fixtures.argv("-package", "-target", "apk", Fixtures.signing(keystore), "out.apk",
                "in.airi", "-platformsdk", dir.getPath()));
        assertEquals(0, fromAiri.exit, fromAiri.toString());

        File files = new File(dir, "files.apk"), apk = new File(dir, "out.apk");
        // The APK built from in.airi must match the one built from the same loose files in
        // badging, entry names and the bytes of the listed assets.
        assertEquals(Fixtures.tool(dir, "aapt", "dump", "badging", files.getPath()),
                Fixtures.tool(dir, "aapt", "dump", "badging", apk.getPath()));
        assertEquals(Fixtures.names(files), Fixtures.names(apk));
        for (String name : new String[] { "assets/app.swf", "assets/notes.txt", "assets/META-INF/AIR/application.xml" })
            assertEquals(Fixtures.entry(files, name), Fixtures.entry(apk, name), name);
        assertTrue(Fixtures.tool(dir, "jarsigner", "-verify", apk.getPath()).contains("jar verified."));
    }

    @Test
    public void apkSignedWithEcKey() throws Exception
    {
        // Generates an EC key on curve secp256r1 into ec.p12 with the fixture password, so
        // Fixtures.signing can open it like the RSA keystore.
        Fixtures.tool(dir, "keytool", "-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1", "-alias", "ec", "-dname", "CN=EC",
                "-storetype", "pkcs12", "-keystore", "ec.p12", "-storepass", Fixtures.PASSWORD, "-validity", "365");
        Adt r = Adt.run(dir, Fixtures.argv("-package", "-target", "apk", Fixtures.signing(new File(dir, "ec.p12")), "out.apk",
                "app.xml", "app.swf"));
        assertEquals(0, r.exit, r.toString());
        assertTrue(Fixtures.tool(dir, "jarsigner", "-verify", "out.apk").contains("jar verified."));
        // An EC key yields a CERT.EC signature block instead of CERT.RSA.
        assertTrue(entry("META-INF/CERT.EC") != null && entry("META-INF/CERT.RSA") == null);
    }

    @Test
    public void debugConnectOrListen() throws Exception
    {
        // Each debug option writes one key=value line into assets/META-INF/AIR/debug.
        Adt connect = pack("-target", "apk-debug", "-connect", "127.0.0.1");
        assertEquals(0, connect.exit, connect.toString());
        assertEquals("DebugHost=127.0.0.1\n", entry("assets/META-INF/AIR/debug"));

        Adt listen = pack("-target", "apk-debug", "-listen", "7936");
        assertEquals(0, listen.exit, listen.toString());
        assertEquals("incomingDebugPort=7936\n", entry("assets/META-INF/AIR/debug"));

        // Giving both options must fail and print the usage text.
        Adt both = pack("-target", "apk-debug", "-connect", "127.0.0.1", "-listen", "7936");
        assertNotEquals(0, both.exit, both.toString());
        assertTrue(both.err.contains("-connect and -listen can't be used together.") && both.err.contains("usage:"),
                both.toString());
    }

    @Test
    public void captiveRuntimeForX86() throws Exception
    {
        // -arch x86 moves the native library from lib/armeabi-v7a to lib/x86.
        Adt x86 = pack("-target", "apk-captive-runtime", "-arch", "x86");
        assertEquals(0, x86.exit, x86.toString());
        assertTrue(entry("lib/x86/libCore.so") != null && entry("lib/armeabi-v7a/libCore.so") == null);

        // arm64 is rejected, and the message lists only armv7 and x86.
        Adt arm64 = pack("-target", "apk-captive-runtime", "-arch", "arm64");
        assertNotEquals(0, arm64.exit, arm64.toString());
        assertTrue(arm64.err.contains("-arch must be followed by (armv7 | x86)"), arm64.toString());
    }

    @Test
    public void downloadURLAndSigningOptions() throws Exception
    {
        // For apk-emulator the download URL is stored as its own asset.
        Adt emulator = pack("-target", "apk-emulator", "-airDownloadURL", "http://127.0.0.1/runtime.apk");
        assertEquals(0, emulator.exit, emulator.toString());
        assertEquals("http://127.0.0.1/runtime.apk", entry("assets/META-INF/AIR/airDownloadURL"));

        // The captive-runtime target must reject -airDownloadURL.
        Adt captive = pack("-target", "apk-captive-runtime", "-airDownloadURL", "http://127.0.0.1/runtime.apk");
        assertNotEquals(0, captive.exit, captive.toString());
        assertTrue(captive.err.contains("-airDownloadURL can be only used with"), captive.toString());

        // Leaving out the signing options is an error for APK targets.
        Adt unsigned = Adt.run(dir, "-package", "-target", "apk", "out.apk", "app.xml", "app.swf");
        assertNotEquals(0, unsigned.exit, unsigned.toString());
        assertTrue(unsigned.err.contains("Signing options required to package APK"), unsigned.toString());

        // APK packaging rejects -tsa even when its value is none.
        Adt tsa = Adt.run(dir, Fixtures.argv("-package", "-target", "apk", Fixtures.signing(keystore), "-tsa", "none",
                "out.apk", "app.xml", "app.swf"));
        assertNotEquals(0, tsa.exit, tsa.toString());
        assertTrue(tsa.err.contains("-tsa option not supported"), tsa.toString());
    }
}
