/*
 * Runs the packaging tool's command line against files in a per-test temporary directory, then
 * checks exit codes, error text and the entries of the archives it writes. A keystore and its
 * signing options are made once for the whole class in a shared directory. Before each test,
 * inputs writes an extension descriptor, a SWC holding a SWF, that SWF and an executable native
 * library. Tests first build one or more extension packages. Where relevant they then package an
 * application with -extdir pointing at them, so later steps depend on the files earlier steps
 * leave in dir.
 */
package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Native extension packages (-target ane, -prepare, -sign) and applications using them (-extdir), through the built jar. */
public class ANETest
{
    /**
     * The extension id written into extension.xml; application descriptors list it under
     * extensionID, and the expected archive paths are built from it.
     */
    static final String ID = "com.example.Ext";

    /**
     * Static, so JUnit makes this directory once for the class and the keystore kept in it is
     * shared by every test.
     */
    @TempDir
    static File keys;
    /**
     * The keystore file and the signing options derived from it, set once in keystore() and only
     * read by the tests.
     */
    static File store;
    static List<String> signing;
    @TempDir
    File dir;

    /**
     * Runs once before any test, so every test signs with the same key and certificate.
     */
    @BeforeAll
    static void keystore() throws Exception
    {
        store = Fixtures.keystore(keys, "cert.p12");
        signing = Fixtures.signing(store);
    }

    /** extension.xml (iPhone-ARM and default), lib.swc holding library.swf, library.swf and native/libext.a (executable). */
    @BeforeEach
    void inputs() throws Exception
    {
        // The extension namespace is the 27.0 application namespace with its /application/ segment
        // swapped for /extension/, so both descriptors share one version.
        String ns = ApplicationDescriptor.NAMESPACE_27_0.replace("/application/", "/extension/");
        // Declares two platforms: iPhone-ARM with a native library and initializer, and default
        // with an empty applicationDeployment; tests that need other platform sets rewrite this
        // file.
        Files.writeString(new File(dir, "extension.xml").toPath(), "<extension xmlns=\"" + ns + "\"><id>" + ID
                + "</id><versionNumber>1.0.0</versionNumber><platforms>"
                + "<platform name=\"iPhone-ARM\"><applicationDeployment><nativeLibrary>libext.a</nativeLibrary>"
                + "<initializer>ExtInitializer</initializer></applicationDeployment></platform>"
                + "<platform name=\"default\"><applicationDeployment/></platform></platforms></extension>");
        File swf = Fixtures.swf(dir, "library.swf", 10);
        // The SWC is a zip with a single library.swf entry holding the same bytes as the
        // standalone SWF.
        try (ZipOutputStream swc = new ZipOutputStream(new FileOutputStream(new File(dir, "lib.swc"))))
        {
            swc.putNextEntry(new ZipEntry("library.swf"));
            swc.write(Files.readAllBytes(swf.toPath()));
        }
        File lib = new File(dir, "native/libext.a");
        // Files.writeString does not create parent directories, so native/ must exist first.
        lib.getParentFile().mkdirs();
        // The content is only an ar archive header; what matters is the executable bit set next,
        // which applicationWithExtension checks survives packaging.
        Files.writeString(lib.toPath(), "!<arch>\n");
        lib.setExecutable(true);
    }

    @Test
    public void packageSignedANE() throws Exception
    {
        // -tsa none asks for no time stamp; files after each -platform go under that platform's
        // folder, and -C native stores libext.a by its path relative to native/.
        Adt r = Adt.run(dir, Fixtures.argv("-package", signing, "-tsa", "none", "-target", "ane", "ext.ane", "extension.xml",
                "-swc", "lib.swc", "-platform", "default", "library.swf", "-platform", "iPhone-ARM", "-C", "native", "libext.a"));
        assertEquals(0, r.exit, r.toString());
        File ane = new File(dir, "ext.ane");
        assertEquals(ADT.MIMETYPE_ANE, Fixtures.entry(ane, "mimetype"));
        List<String> names = Fixtures.names(ane);
        // library.swf must appear both at the root and under the default platform, with the native
        // library under iPhone-ARM and the signatures file present.
        assertTrue(names.containsAll(List.of(ADT.PATH_EXTENSION_DESCRIPTOR, "library.swf", "META-INF/ANE/default/library.swf",
                "META-INF/ANE/iPhone-ARM/libext.a", "META-INF/signatures.xml")), names.toString());
        // Checks the package signature against the certificate in the keystore.
        PackageTest.verify(ane, Fixtures.certificate(store));

        // An unknown platform name must fail with exit 2 and quote the offending option.
        Adt nope = Adt.run(dir, Fixtures.argv("-package", signing, "-target", "ane", "bad.ane", "extension.xml",
                "-swc", "lib.swc", "-platform", "Nope", "library.swf"));
        assertEquals(2, nope.exit, nope.toString());
        assertTrue(nope.err.contains("Unsupported platform: '-platform Nope'"), nope.toString());
        // Giving -swc twice must also fail with exit 2.
        Adt twoSWC = Adt.run(dir, Fixtures.argv("-package", signing, "-target", "ane", "bad.ane", "extension.xml",
                "-swc", "lib.swc", "-platform", "default", "library.swf", "-swc", "lib.swc"));
        assertEquals(2, twoSWC.exit, twoSWC.toString());
        assertTrue(twoSWC.err.contains("-swc parameter can only appear once."), twoSWC.toString());
        // Neither failed run may leave bad.ane behind.
        assertFalse(new File(dir, "bad.ane").exists());
    }

    @Test
    public void prepareThenSignANE() throws Exception
    {
        // -prepare takes no signing options and writes an unsigned package.
        Adt prepared = Adt.run(dir, "-prepare", "ext-unsigned.ane", "extension.xml", "-swc", "lib.swc", "-platform", "default",
                "library.swf");
        assertEquals(0, prepared.exit, prepared.toString());
        List<String> names = Fixtures.names(new File(dir, "ext-unsigned.ane"));
        // The prepared package already has the platform layout but no signatures.xml.
        assertTrue(names.contains("META-INF/ANE/default/library.swf") && !names.contains("META-INF/signatures.xml"), names.toString());
        // -sign reads the unsigned package and writes a signed copy to ext.ane, which must verify
        // just like one made by -package in one step.
        Adt signed = Adt.run(dir, Fixtures.argv("-sign", signing, "-tsa", "none", "-target", "ane", "ext-unsigned.ane", "ext.ane"));
        assertEquals(0, signed.exit, signed.toString());
        PackageTest.verify(new File(dir, "ext.ane"), Fixtures.certificate(store));
    }

    @Test
    public void applicationWithExtension() throws Exception
    {
        // The ANE is written into exts/ so that -extdir exts finds it.
        File exts = new File(dir, "exts");
        exts.mkdir();
        Adt ane = Adt.run(dir, Fixtures.argv("-package", signing, "-tsa", "none", "-target", "ane", "exts/ext.ane",
                "extension.xml", "-swc", "lib.swc", "-platform", "default", "library.swf", "-platform", "iPhone-ARM",
                "-C", "native", "libext.a"));
        assertEquals(0, ane.exit, ane.toString());
        // The application lists the extension id, so packaging needs a matching ANE in exts; the
        // later runs remove or break it.
        Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.App", "<extensions><extensionID>" + ID + "</extensionID></extensions>");
        Fixtures.swf(dir, "app.swf", 10);
        // Kept as an array because the same airn command is rerun after each change to
        // exts/ext.ane.
        String[] airn = Fixtures.argv("-package", signing, "-tsa", "none", "-target", "airn", "app.airn", "app.xml", "app.swf",
                "-extdir", "exts");

        Adt r = Adt.run(dir, airn);
        assertEquals(0, r.exit, r.toString());
        // unzip -Z prints Unix permissions next to each name, which the permission regex below
        // relies on.
        String listing = Fixtures.tool(dir, "unzip", "-Z", "app.airn");
        String prefix = "META-INF/AIR/extensions/" + ID + "/";
        // Extension entries are nested under META-INF/AIR/extensions/<id>/ inside the application
        // package.
        for (String name : List.of(ADT.PATH_EXTENSION_DESCRIPTOR, "META-INF/ANE/default/library.swf"))
            assertTrue(listing.contains(prefix + name), listing);
        // the native library keeps the executable permission stored in the ANE
        assertTrue(listing.matches("(?s).*-rwxr-xr-x[^\n]*" + prefix + "META-INF/ANE/iPhone-ARM/libext.a.*"), listing);

        // the SDK's tool writes more to its error stream than a pipe holds before it ends
        File sdk = new File(dir, "sdk");
        // Builds a fake SDK: the built jar copied to lib/adt.jar, an empty runtimes directory and
        // a naip shell script.
        File naip = new File(sdk, "lib/nai/bin/naip");
        naip.getParentFile().mkdirs();
        new File(sdk, "runtimes").mkdir();
        Files.copy(Adt.JAR.toPath(), new File(sdk, "lib/adt.jar").toPath());
        // The script writes 200000 bytes to stderr and exits; if that stream were left unread, the
        // run could block, and the one-minute preemptive timeout turns such a hang into a failure.
        Files.writeString(naip.toPath(), "#!/bin/sh\nhead -c 200000 /dev/zero >&2\n");
        naip.setExecutable(true);
        assertTimeoutPreemptively(Duration.ofMinutes(1),
                () -> Fixtures.tool(dir, Fixtures.argv("java", "-jar", new File(sdk, "lib/adt.jar").getPath(), airn)));

        // an entry changed after signing, and its digest rewritten: the SDK's tool rejects the signature value
        File ext = new File(exts, "ext.ane");
        File tampered = new File(dir, "tampered.ane");
        Fixtures.tamper(ext, "META-INF/ANE/iPhone-ARM/libext.a", tampered, true);
        // The tampered copy replaces the ANE in place, so the unchanged airn command picks it up.
        Files.move(tampered.toPath(), ext.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Adt bad = Adt.run(dir, airn);
        // Each broken-extension case below expects exit 12 and a message naming the problem.
        assertEquals(12, bad.exit, bad.toString());
        assertTrue(bad.err.contains("does not contain a valid and trusted signature"), bad.toString());

        // Re-preparing to the same path overwrites the signed ANE with an unsigned one.
        assertEquals(0, Adt.run(dir, "-prepare", "exts/ext.ane", "extension.xml", "-swc", "lib.swc", "-platform", "default",
                "library.swf").exit);
        Adt unsigned = Adt.run(dir, airn);
        assertEquals(12, unsigned.exit, unsigned.toString());
        // The message names the ANE by its canonical path.
        assertTrue(unsigned.err.contains(ext.getCanonicalPath() + " is not signed."), unsigned.toString());

        // an extension descriptor without <versionNumber>: the error names that descriptor
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ext)))
        {
            // A minimal ANE written over exts/ext.ane: only the mimetype and a descriptor with
            // versionNumber removed.
            zip.putNextEntry(new ZipEntry("mimetype"));
            zip.write(ADT.MIMETYPE_ANE.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(ADT.PATH_EXTENSION_DESCRIPTOR));
            // The greedy .* is enough because the descriptor holds one versionNumber on a single
            // line.
            zip.write(Files.readString(new File(dir, "extension.xml").toPath()).replaceAll("<versionNumber>.*</versionNumber>", "")
                    .getBytes(StandardCharsets.UTF_8));
        }
        Adt noVersion = Adt.run(dir, airn);
        assertEquals(12, noVersion.exit, noVersion.toString());
        // Unlike the other cases, this error is checked on standard output, and it starts with the
        // descriptor's path inside the package.
        assertTrue(noVersion.out.startsWith(ADT.PATH_EXTENSION_DESCRIPTOR + ": error 103: Required element <versionNumber> is missing"),
                noVersion.toString());

        // With no ANE left in exts, the listed extension id cannot be resolved.
        ext.delete();
        Adt missing = Adt.run(dir, airn);
        assertEquals(12, missing.exit, missing.toString());
        assertTrue(missing.err.contains("native extension '" + ID + "' required by the application was not found for the target platform"),
                missing.toString());
    }

    @Test
    public void sameIdForAnotherPlatform() throws Exception
    {
        // exts/1 has an iPhone-only build of ID, exts/2 the full one, exts/3 another extension
        // that the application names first
        String other = "com.example.Other";
        // ios.xml drops the default platform by replacing everything from its opening tag to the
        // end of platforms; the descriptor has no newlines, so . matches across it.
        String xml = Files.readString(new File(dir, "extension.xml").toPath());
        Files.writeString(new File(dir, "ios.xml").toPath(), xml.replaceAll("<platform name=\"default\">.*</platform></platforms>", "</platforms>"));
        // other.xml differs from extension.xml only in its id.
        Files.writeString(new File(dir, "other.xml").toPath(), xml.replace(ID, other));
        // Each row holds the subdirectory, the descriptor, then the platform name and its files;
        // subList(2, length) passes everything from the platform name on.
        for (String[] ane : List.of(new String[] {"1", "ios.xml", "iPhone-ARM", "-C", "native", "libext.a"},
                new String[] {"2", "extension.xml", "default", "library.swf"}, new String[] {"3", "other.xml", "default", "library.swf"}))
        {
            new File(dir, "exts/" + ane[0]).mkdirs();
            Adt r = Adt.run(dir, Fixtures.argv("-package", signing, "-tsa", "none", "-target", "ane", "exts/" + ane[0] + "/ext.ane",
                    ane[1], "-swc", "lib.swc", "-platform", List.of(ane).subList(2, ane.length)));
            assertEquals(0, r.exit, r.toString());
        }
        // The application names Other first, then ID.
        Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.App",
                "<extensions><extensionID>" + other + "</extensionID><extensionID>" + ID + "</extensionID></extensions>");
        Fixtures.swf(dir, "app.swf", 10);
        // -extdir exts/1 comes first, so the iPhone-only build of ID is met before the full one in
        // exts/2.
        Adt r = Adt.run(dir, Fixtures.argv("-package", signing, "-tsa", "none", "-target", "native", "out", "app.xml", "app.swf",
                "-extdir", "exts/1", "-extdir", "exts/2", "-extdir", "exts/3"));
        assertEquals(0, r.exit, r.toString());
        String listing = Fixtures.tool(dir, "dpkg-deb", "-c", "out.deb");
        // ID's default-platform file must come from exts/2, so the iPhone-only build in exts/1
        // does not win just by coming first.
        assertTrue(listing.contains("/META-INF/AIR/extensions/" + ID + "/META-INF/ANE/default/library.swf"), listing);
    }

    @Test
    public void desktopPlatforms() throws Exception
    {
        String ns = ApplicationDescriptor.NAMESPACE_27_0.replace("/application/", "/extension/");
        // Replaces the descriptor with MacOS-x86-64 and Linux-x86-64 native platforms plus
        // default.
        Files.writeString(new File(dir, "extension.xml").toPath(), "<extension xmlns=\"" + ns + "\"><id>" + ID
                + "</id><versionNumber>1.0.0</versionNumber><platforms>"
                + "<platform name=\"MacOS-x86-64\"><applicationDeployment><nativeLibrary>libext.a</nativeLibrary>"
                + "<initializer>Init</initializer></applicationDeployment></platform>"
                + "<platform name=\"Linux-x86-64\"><applicationDeployment><nativeLibrary>libext.a</nativeLibrary>"
                + "<initializer>Init</initializer></applicationDeployment></platform>"
                + "<platform name=\"default\"><applicationDeployment/></platform></platforms></extension>");
        new File(dir, "exts").mkdir();
        // The same libext.a is stored under both desktop platforms.
        Adt ane = Adt.run(dir, Fixtures.argv("-package", signing, "-tsa", "none", "-target", "ane", "exts/ext.ane", "extension.xml",
                "-swc", "lib.swc", "-platform", "MacOS-x86-64", "-C", "native", "libext.a", "-platform", "Linux-x86-64",
                "-C", "native", "libext.a", "-platform", "default", "library.swf"));
        assertEquals(0, ane.exit, ane.toString());
        Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.App", "<extensions><extensionID>" + ID + "</extensionID></extensions>");
        Fixtures.swf(dir, "app.swf", 10);
        String prefix = "META-INF/AIR/extensions/" + ID + "/META-INF/ANE/";

        Adt deb = Adt.run(dir, Fixtures.argv("-package", signing, "-tsa", "none", "-target", "native", "out", "app.xml", "app.swf",
                "-extdir", "exts"));
        assertEquals(0, deb.exit, deb.toString());
        // The output must not report falling back to the default implementation when a matching
        // desktop platform folder exists.
        assertFalse(deb.out.contains("Using default implementation"), deb.toString());
        // dpkg-deb -c lists the Debian package, whose files sit under ./opt/TestApp/.
        assertTrue(Fixtures.tool(dir, "dpkg-deb", "-c", "out.deb").contains("./opt/TestApp/" + prefix + "Linux-x86-64/libext.a"));

        // Sets os.name to Mac OS X for this run, so code that reads that property sees macOS.
        Adt mac = Adt.run(dir, Fixtures.argv("-Dos.name=Mac OS X", "-package", signing, "-tsa", "none", "-target", "bundle", "out",
                "app.xml", "app.swf", "-extdir", "exts"));
        assertEquals(0, mac.exit, mac.toString());
        assertFalse(mac.out.contains("Using default implementation"), mac.toString());
        // The bundle is the out.app directory, with extension files under Contents/Resources.
        assertTrue(new File(dir, "out.app/Contents/Resources/" + prefix + "MacOS-x86-64/libext.a").isFile());
    }
}
