/*
 * Packages iOS apps whose executable is the SDK's interpreter runtime and checks the package
 * layout, Info.plist keys, icons, signatures and framework signing. executable copies the app
 * binary to dir/TestApp and asks llvm-lipo-14 which architectures it holds. assertSigned then
 * thins that file into one file per architecture and looks for a signature load command and the
 * signing certificate's bytes. So executable must run before assertSigned, and IPAAOTTest reads
 * the per-architecture files that assertSigned leaves behind. Further tests cover debugger keys,
 * the simulator target, tvOS, and the refusals for a bad UIDeviceFamily, missing signing options
 * and -useLegacyAOT.
 */
package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** iOS packages whose executable is the SDK's interpreter runtime. */
public class IPAInterpreterTest
{
    /**
     * TestApp is the executable name the Info.plist checks below expect as CFBundleExecutable.
     */
    static final String APP = "Payload/TestApp.app/";

    @TempDir
    File dir;

    /** Extracts the executable of the package to dir/TestApp and returns what llvm-lipo-14 -info says of it. */
    static String executable(File dir, File ipa) throws Exception
    {
        // Overwrites dir/TestApp on each call; assertSigned and the framework test read this file.
        Files.write(new File(dir, "TestApp").toPath(), Fixtures.entry(ipa, APP + "TestApp").getBytes(StandardCharsets.ISO_8859_1));
        // Returns lipo's text: fat binaries are reported as "are: ..." and thin ones as "is
        // architecture: ...", which is what the tests match.
        return Fixtures.tool(dir, "llvm-lipo-14", "-info", "TestApp");
    }

    /** Asserts that each slice has a code signature holding the certificate of dir/iOS.p12. */
    static void assertSigned(File dir, String... arches) throws Exception
    {
        // The DER bytes turned into an ISO-8859-1 string map one to one, so contains below is a
        // byte search in the slice.
        String cert = new String(Fixtures.certificate(new File(dir, "iOS.p12")).getEncoded(), StandardCharsets.ISO_8859_1);
        for (String arch : arches)
        {
            // Writes the thin slice to dir/<arch>, where the following check and IPAAOTTest find
            // it.
            Fixtures.tool(dir, "llvm-lipo-14", "TestApp", "-thin", arch, "-output", arch);
            String headers = Fixtures.tool(dir, "llvm-objdump-14", "--macho", "--private-headers", arch);
            assertTrue(headers.contains("LC_CODE_SIGNATURE"), headers);
            assertTrue(Files.readString(new File(dir, arch).toPath(), StandardCharsets.ISO_8859_1).contains(cert), arch);
        }
    }

    @Test
    public void testInterpreterPackage() throws Exception
    {
        // Icons of 57 and 48 pixels; no 50-pixel image is given.
        Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.test",
                "<icon><image57x57>icons/i57.png</image57x57><image48x48>icons/i48.png</image48x48></icon>");
        Fixtures.swf(dir, "app.swf", 27);
        Fixtures.png(dir, "icons/i57.png", 57);
        Fixtures.png(dir, "icons/i48.png", 48);
        Adt r = Adt.run(dir, Fixtures.argv("-package", "-target", "ipa-test-interpreter", Fixtures.iosSigning(dir, "iOS"),
                "out.ipa", "app.xml", "app.swf", "icons"));
        assertEquals(0, r.exit, r.toString());

        String list = Fixtures.tool(dir, "unzip", "-l", "out.ipa");
        // Appending a newline to each name matches the whole entry in unzip's listing, so TestApp
        // is not satisfied by a longer path that starts with it.
        for (String name : List.of("Info.plist", "MainWindow.nib", "MainWindow-iPad.nib", "embedded.mobileprovision",
                "_CodeSignature/CodeResources", "META-INF/AIR/application.xml", "en.lproj/com.adobe.air.localizable.strings",
                "app.swf", "Icon.png", "Icon-Small-50.png", "TestApp"))
            assertTrue(list.contains(APP + name + "\n"), name + " in\n" + list);
        // Icons are stored under their iOS names, not under the icons directory they came from.
        assertFalse(list.contains("icons/"), list);
        File ipa = new File(dir, "out.ipa");
        String info = Fixtures.entry(ipa, APP + "Info.plist");
        assertTrue(info.contains("<key>CFBundleIdentifier</key>\n\t<string>com.example.test</string>"), info);
        assertTrue(info.contains("<key>CFBundleExecutable</key>\n\t<string>TestApp</string>"), info);
        assertTrue(info.contains("<key>CFBundleVersion</key>\n\t<string>1.2.3</string>"), info);
        assertTrue(Fixtures.entry(ipa, APP + "_CodeSignature/CodeResources").contains("<key>app.swf</key>"));
        // The 48 pixel icon stands in for the 50 pixel one, with a transparent border; both carry the SDK's text.
        String icon = Fixtures.entry(ipa, APP + "Icon-Small-50.png");
        // In a PNG the width is four big-endian bytes at offsets 16 to 19, after the 8-byte
        // signature and the IHDR length and type, so char 19 is the low byte: 50.
        assertEquals(50, icon.charAt(19));
        assertTrue(icon.contains("tEXtSoftware") && icon.contains("iTXtXML:com.adobe.air"));

        assertTrue(executable(dir, ipa).contains("are: armv7 arm64"));
        assertSigned(dir, "armv7", "arm64");

        // A framework (that executable, with a binary Info.plist): its slices are signed with the
        // identifier of its Info.plist, and its CodeResources lists its own files.
        File framework = new File(dir, "Frameworks/Foo.framework");
        framework.mkdirs();
        // Reuses the executable extracted at the executable call above as the framework's binary,
        // so that call must come first.
        Files.copy(new File(dir, "TestApp").toPath(), new File(framework, "Foo").toPath());
        // python3's plistlib writes the binary plist that gives the framework its identifier.
        Fixtures.tool(dir, "python3", "-c", "import plistlib; plistlib.dump({'CFBundleIdentifier': 'com.example.foo'}, "
                + "open('Frameworks/Foo.framework/Info.plist', 'wb'), fmt=plistlib.FMT_BINARY)");
        // Naming the Frameworks directory adds the framework to the app.
        r = Adt.run(dir, Fixtures.argv("-package", "-target", "ipa-test-interpreter", Fixtures.iosSigning(dir, "iOS"),
                "fw.ipa", "app.xml", "app.swf", "icons", "Frameworks"));
        assertEquals(0, r.exit, r.toString());
        File fw = new File(dir, "fw.ipa");
        String resources = Fixtures.entry(fw, APP + "Frameworks/Foo.framework/_CodeSignature/CodeResources");
        // The framework's own CodeResources lists its Info.plist but not the app's SWF.
        assertTrue(resources.contains("<key>Info.plist</key>") && !resources.contains("app.swf"), resources);
        // The identifier from the binary Info.plist ends up inside the signed framework binary.
        assertTrue(Fixtures.entry(fw, APP + "Frameworks/Foo.framework/Foo").contains("com.example.foo"));
    }

    @Test
    public void testDebuggerKeys() throws Exception
    {
        Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.test", null);
        Fixtures.swf(dir, "app.swf", 27);
        List<String> signing = Fixtures.iosSigning(dir, "iOS");
        // Each row holds a debugger option, its value and the Info.plist fragment it should
        // produce.
        for (String[] debug : new String[][] { { "-connect", "127.0.0.1", "<key>DebugHost</key>\n\t<string>127.0.0.1</string>" },
                { "-listen", "7936", "<key>incomingDebugPort</key>\n\t<string>7936</string>" } })
        {
            Adt r = Adt.run(dir, Fixtures.argv("-package", "-target", "ipa-debug-interpreter", debug[0], debug[1], signing,
                    "d.ipa", "app.xml", "app.swf"));
            assertEquals(0, r.exit, r.toString());
            String info = Fixtures.entry(new File(dir, "d.ipa"), APP + "Info.plist");
            // Both modes also set DebugMode to true.
            assertTrue(info.contains(debug[2]) && info.contains("<key>DebugMode</key>\n\t<true/>"), info);
        }
    }

    @Test
    public void testSimulatorPackage() throws Exception
    {
        File ipa = Fixtures.ipa(dir, "ipa-test-interpreter-simulator");
        // The simulator executable is a thin i386 binary.
        assertTrue(executable(dir, ipa).contains("is architecture: i386"));
        // A null entry means it is absent: the simulator package has no code signature and no
        // provisioning profile.
        assertNull(Fixtures.entry(ipa, APP + "_CodeSignature/CodeResources"));
        assertNull(Fixtures.entry(ipa, APP + "embedded.mobileprovision"));
    }

    @Test
    public void testTvOSPackageAndRefusals() throws Exception
    {
        Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.test", null);
        Fixtures.swf(dir, "app.swf", 27);
        // Signing material made for tvOS.
        List<String> signing = Fixtures.iosSigning(dir, "tvOS");
        Adt r = Adt.run(dir, Fixtures.argv("-package", "-target", "ipa-test-interpreter", signing, "tv.ipa", "app.xml",
                "app.swf"));
        assertEquals(0, r.exit, r.toString());
        File ipa = new File(dir, "tv.ipa");
        // A tvOS package has no iPad nib, and its Info.plist has no iPad nib key.
        assertNull(Fixtures.entry(ipa, APP + "MainWindow-iPad.nib"));
        assertTrue(Fixtures.entry(ipa, APP + "MainWindow.nib").contains("tvOS"));
        String info = Fixtures.entry(ipa, APP + "Info.plist");
        assertTrue(info.contains("<string>AppleTVOS</string>") && !info.contains("NSMainNibFile~ipad"), info);
        // The tvOS executable holds only arm64.
        assertTrue(executable(dir, ipa).contains("is architecture: arm64"));

        // Device family 7 is supplied through InfoAdditions and is refused with exit code 12 and
        // error 105.
        Fixtures.descriptor(dir, "bad.xml", "27.0", "com.example.test", "<iPhone><InfoAdditions><![CDATA["
                + "<key>UIDeviceFamily</key><array><string>7</string></array>]]></InfoAdditions></iPhone>");
        r = Adt.run(dir, Fixtures.argv("-package", "-target", "ipa-test-interpreter", signing, "b.ipa", "bad.xml", "app.swf"));
        assertEquals(12, r.exit, r.toString());
        assertTrue((r.out + r.err).contains("error 105: Invalid value for UIDeviceFamily"), r.toString());

        // Leaving out the signing options gives exit code 2.
        r = Adt.run(dir, "-package", "-target", "ipa-test-interpreter", "b.ipa", "app.xml", "app.swf");
        assertEquals(2, r.exit, r.toString());
        assertTrue(r.err.startsWith("Signing options required to package IPA"), r.toString());

        // -useLegacyAOT is refused for interpreter targets.
        r = Adt.run(dir, Fixtures.argv("-package", "-target", "ipa-test-interpreter", "-useLegacyAOT", "yes", signing,
                "b.ipa", "app.xml", "app.swf"));
        assertEquals(2, r.exit, r.toString());
        assertTrue(r.err.startsWith("Option -useLegacyAOT can not be used with interpreter targets"), r.toString());
        // None of the three refused runs left b.ipa behind.
        assertFalse(new File(dir, "b.ipa").exists());
    }
}
