/*
 * Runs the built jar to make native installers and bundles, then inspects them with host tools
 * such as dpkg-deb, rpm, isoinfo and osslsigncode. Each test starts from a descriptor and SWF
 * written by app(), and signs with one keystore made once for the class. ok runs adt with an
 * optional environment and requires exit code 0. fails requires a nonzero exit code and a message
 * in stderr. Runs given MAC or WINDOWS set os.name so adt takes that platform's path, and
 * STUBS_ON_PATH replaces PATH with the stub directory. Bundle contents are compared byte for byte
 * against the captive runtimes in the SDK build.
 */
package com.adobe.air;

import static com.adobe.air.Fixtures.argv;
import static com.adobe.air.Fixtures.signing;
import static com.adobe.air.Fixtures.tool;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -target native and -target bundle, through the built jar; Mac and Windows runs take their paths by os.name. */
public class NativeInstallerTest
{
    /**
     * An environment whose PATH holds only the stub directory, so tools adt looks up on PATH come
     * from there.
     */
    private static final Map<String, String> STUBS_ON_PATH = Map.of("PATH", Fixtures.STUBS_PATH);
    private static final String MAC = "-Dos.name=Mac OS X";
    private static final String[] WINDOWS = { "-Dos.name=Windows 10", "-Djava.system.class.loader=host.WindowsRunLoader" };
    /**
     * Resolved against the working directory; bundles must copy these runtime files unchanged.
     */
    private static final File RUNTIMES = new File("target/sdk/runtimes/captive");

    @TempDir
    static File keys;

    @TempDir
    File dir;

    private static File store;
    private static List<String> sign;

    @BeforeAll
    public static void keystore() throws Exception
    {
        store = Fixtures.keystore(keys, "cert.p12");
        // Signing options reused by every test, in AIR position and, where a second copy follows
        // the target, as native signing options.
        sign = signing(store);
    }

    @BeforeEach
    public void app() throws Exception
    {
        // The id has an uppercase N, which the Debian package name turns to lowercase.
        Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.Native", null);
        Fixtures.swf(dir, "app.swf", 30);
    }

    private Adt ok(Map<String, String> env, Object... args) throws Exception
    {
        // env is passed through as given; most callers pass null.
        Adt r = Adt.runWith(dir, env, null, argv(args));
        assertEquals(0, r.exit, r.toString());
        return r;
    }

    private void fails(String message, Object... args) throws Exception
    {
        Adt r = Adt.run(dir, argv(args));
        // Only a nonzero exit code and a message substring are required, not a particular code.
        assertNotEquals(0, r.exit, r.toString());
        assertTrue(r.err.contains(message), r.toString());
    }

    private static void assertHas(String text, String... parts)
    {
        for (String part : parts)
            assertTrue(text.contains(part), part + " not in\n" + text);
    }

    private void assertSame(File expected, String path) throws Exception
    {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(new File(dir, path).toPath()), path);
    }

    @Test
    public void debianPackage() throws Exception
    {
        ok(null, "-package", sign, "-tsa", "none", "-target", "native", "out", "app.xml", "app.swf");
        // The id com.example.Native becomes the package name com.example.native, and the version
        // comes from the descriptor.
        assertHas(tool(dir, "dpkg-deb", "-f", "out.deb", "Package", "Version"), "Package: com.example.native", "Version: 1.2.3");
        assertHas(tool(dir, "dpkg-deb", "-c", "out.deb"), "./opt/TestApp/app.swf", "./opt/TestApp/META-INF/AIR/application.xml");
    }

    @Test
    public void debianPackageFromSignedPackage() throws Exception
    {
        ok(null, "-package", sign, "-tsa", "none", "signed.air", "app.xml", "app.swf");
        // The installer is made from the signed .air without signing options.
        ok(null, "-package", "-target", "native", "out", "signed.air");
        tool(dir, "dpkg-deb", "-x", "out.deb", "x");
        // the installed files, zipped in the package's order, still validate against its signature
        File copy = new File(dir, "copy.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(copy)))
        {
            // Entries are zipped in the order the signed package lists them, with the bytes
            // installed under /opt/TestApp.
            for (String name : Fixtures.names(new File(dir, "signed.air")))
            {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(new File(dir, "x/opt/TestApp/" + name).toPath()));
            }
        }
        PackageTest.verify(copy, Fixtures.certificate(store));
        // The installed signatures.xml is the package's own, unchanged.
        assertEquals(Fixtures.entry(new File(dir, "signed.air"), "META-INF/signatures.xml"),
                Fixtures.entry(copy, "META-INF/signatures.xml"));
    }

    @Test
    public void rpmPackageWhereRpmAnswers() throws Exception
    {
        ok(STUBS_ON_PATH, "-package", sign, "-tsa", "none", "-target", "native", "out", "app.xml", "app.swf");
        assertHas(tool(dir, "/usr/bin/rpm", "-qip", "out.rpm"), "com.example.native", "1.2.3", "Test App");
        assertHas(tool(dir, "/usr/bin/rpm", "-qlp", "out.rpm"), "/opt/TestApp/app.swf", "/opt/TestApp/META-INF/AIR/application.xml");
    }

    @Test
    public void macDiskImageAndBundle() throws Exception
    {
        // The Mac native target makes a disk image; with the stub PATH the tools it calls come
        // from the stubs.
        ok(STUBS_ON_PATH, MAC, "-package", sign, "-tsa", "none", "-target", "native", "out", "app.xml", "app.swf");
        assertHas(tool(dir, "isoinfo", "-i", "out.dmg", "-R", "-f"), "/TestApp.app/Contents/MacOS/TestApp",
                "/TestApp.app/Contents/Resources/app.swf", "/TestApp.app/Contents/Resources/META-INF/AIR/application.xml");

        // The bundle target writes out.app directly and needs no stubs.
        ok(null, MAC, "-package", sign, "-tsa", "none", "-target", "bundle", "out", "app.xml", "app.swf");
        assertSame(new File(dir, "app.swf"), "out.app/Contents/Resources/app.swf");
        assertSame(new File(RUNTIMES, "MacOS-x86-64/launcher"), "out.app/Contents/MacOS/TestApp");
        assertSame(new File(RUNTIMES, "MacOS-x86-64/Runtime.framework/Runtime"), "out.app/Contents/Frameworks/Runtime.framework/Runtime");
        assertTrue(new File(dir, "out.app/Contents/Resources/META-INF/AIR/application.xml").isFile());

        // Giving native signing options to the Mac native target is refused.
        fails("Native signing not supported on mac", MAC, "-package", sign, "-target", "native", sign, "out", "app.xml", "app.swf");
    }

    @Test
    public void windowsInstallerAndBundle() throws Exception
    {
        // The second copy of the signing options, after the target, signs the installer natively.
        ok(null, WINDOWS, "-package", sign, "-tsa", "none", "-target", "native", sign, "out", "app.xml", "app.swf");
        byte[] exe = Files.readAllBytes(new File(dir, "out.exe").toPath());
        // The executable starts with the two-byte MZ header.
        assertHas(new String(exe, 0, 2, StandardCharsets.ISO_8859_1), "MZ");
        assertHas(new String(exe, StandardCharsets.ISO_8859_1), "META-INF/AIR/application.xml", "app.swf");
        tool(dir, "osslsigncode", "extract-signature", "-in", "out.exe", "-out", "sig.der");
        // The extracted signature contains the signing certificate's DER bytes.
        assertHas(new String(Files.readAllBytes(new File(dir, "sig.der").toPath()), StandardCharsets.ISO_8859_1),
                new String(Fixtures.certificate(store).getEncoded(), StandardCharsets.ISO_8859_1));

        // Native signing options that name a missing keystore are refused.
        fails("Keystore file does not exist", WINDOWS, "-package", sign, "-target", "native",
                "-storetype", "pkcs12", "-keystore", "none.p12", "-storepass", "secret", "out", "app.xml", "app.swf");

        // -arch x64 selects the Windows-x86-64 runtime files.
        ok(null, WINDOWS, "-package", sign, "-tsa", "none", "-target", "bundle", "-arch", "x64", "out", "app.xml", "app.swf");
        assertSame(new File(dir, "app.swf"), "out/app.swf");
        assertSame(new File(RUNTIMES, "Windows-x86-64/launcher.exe"), "out/TestApp.exe");
        assertSame(new File(RUNTIMES, "Windows-x86-64/Runtime/Runtime.dll"), "out/Runtime/Runtime.dll");
        assertTrue(new File(dir, "out/META-INF/AIR/application.xml").isFile());

        // with native signing options the launcher is signed
        ok(null, WINDOWS, "-package", sign, "-tsa", "none", "-target", "bundle", sign, "signed", "app.xml", "app.swf");
        // Builds a PEM file from the certificate; the MIME encoder wraps the base64 into lines, as
        // PEM expects.
        Files.writeString(new File(dir, "cert.pem").toPath(), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(Fixtures.certificate(store).getEncoded()) + "\n-----END CERTIFICATE-----\n");
        tool(dir, "osslsigncode", "verify", "-CAfile", "cert.pem", "-in", "signed/TestApp.exe");
    }

    @Test
    public void migrationSignatureOnThePackageInside() throws Exception
    {
        File other = Fixtures.keystore(dir, "new.p12");
        new File(dir, "ext").mkdir();
        // The migration options bring their own -tsa none; the empty ext directory is given with
        // -extdir.
        ok(STUBS_ON_PATH, MAC, "-package", sign, "-tsa", "none", "-migrate", signing(other), "-tsa", "none",
                "-target", "native", "out", "app.xml", "app.swf", "-extdir", "ext");
        String signatures = tool(dir, "isoinfo", "-i", "out.dmg", "-R", "-x", "/TestApp.app/Contents/Resources/META-INF/signatures.xml");
        // Splitting on the opening tag counts the Signature elements: two, the original and the
        // migration.
        assertEquals(2, signatures.split("<Signature ").length - 1, signatures);
        // Removing &#13; entities and whitespace joins the base64 lines, so the new certificate's
        // encoding can be found whole.
        assertHas(signatures.replaceAll("&#13;|\\s", ""), Base64.getEncoder().encodeToString(Fixtures.certificate(other).getEncoded()));

        // Without the -tsa none after the migration options and without -extdir, the run is
        // refused.
        fails("Migration certificate can only be applied", MAC, "-package", sign, "-tsa", "none", "-migrate", signing(other),
                "-target", "native", "out", "app.xml", "app.swf");
    }

    @Test
    public void noBundleOnLinux() throws Exception
    {
        // With no os.name override the run takes the host platform's path, where the bundle target
        // is refused.
        fails("-target bundle is not supported on this platform", "-package", sign, "-tsa", "none", "-target", "bundle", "out", "app.xml", "app.swf");
    }
}
