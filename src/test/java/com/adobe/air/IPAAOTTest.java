/*
 * Packages iOS apps through adt for ahead-of-time targets and checks that each SWF in the package
 * keeps only its header, frame and End tag, while its code moves into every slice of the signed
 * executable. The swf helper builds a minimal SWF around a marker string, and compressed wraps it
 * as zlib or LZMA so both input formats are covered. Later tests feed the same SWFs through
 * intermediate packages, distribution targets, -e and -C path mapping, and -Xshell. They also
 * check the exit codes and messages adt gives for a bad SWF, a bad option value and an SDK missing
 * a library. The helpers of IPAInterpreterTest extract the executable and its slices into the test
 * directory.
 */
package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/** iOS packages compiled ahead of time, and -Xshell. */
public class IPAAOTTest
{
    /**
     * Prefix of every entry inside the app bundle, shared with the interpreter tests so both read
     * the same layout.
     */
    static final String APP = IPAInterpreterTest.APP;

    /**
     * JUnit supplies a fresh directory per test; inputs are written there and adt outputs are
     * found there by relative name.
     */
    @TempDir
    File dir;

    /** A SWF 27 with one DoABC tag holding the given code, a ShowFrame and the End tag. */
    static byte[] swf(String code)
    {
        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        // Fixed bytes placed ahead of the code tag; Fixtures.swf receives them as part of the
        // body.
        tags.writeBytes(new byte[] { 0x00, 0x00, 0x18, 0x01, 0x00 });
        // ISO-8859-1 maps each char to one byte, so "\1" is byte 1 and the 9-byte prefix plus
        // "ROOTCODE" gives 17 bytes that carry the marker verbatim.
        byte[] abc = ("\1\0\0\0main\0" + code).getBytes(StandardCharsets.ISO_8859_1);
        // The tag length goes out as four little-endian bytes with only the low byte set, so the
        // code must keep abc under 256 bytes; for "ROOTCODE" this writes 0x11, 0, 0, 0.
        tags.writeBytes(new byte[] { (byte) 0xbf, 0x14, (byte) abc.length, 0, 0, 0 });
        tags.writeBytes(abc);
        // Closing bytes after the code, before Fixtures.swf adds the version 27 header.
        tags.writeBytes(new byte[] { 0x40, 0x00, 0x00, 0x00 });
        return Fixtures.swf(27, tags.toByteArray());
    }

    /** The SWF compressed with zlib (CWS) or LZMA (ZWS: compressed length, properties and data follow the header). */
    static byte[] compressed(byte[] swf, String signature) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(signature.getBytes(StandardCharsets.ISO_8859_1));
        // Bytes 3 to 7 of the plain header, the version byte and the 4-byte uncompressed length,
        // carry over unchanged because both compressed forms keep the uncompressed length there.
        out.write(swf, 3, 5);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        LZMA2Options options = new LZMA2Options();
        // CWS gets a zlib stream; any other signature gets a raw LZMA stream with an end marker,
        // whose properties this method writes itself.
        try (OutputStream z = signature.equals("CWS") ? new DeflaterOutputStream(data) : new LZMAOutputStream(data, options, true))
        {
            // Only the part after the 8-byte header is compressed.
            z.write(swf, 8, swf.length - 8);
        }
        // Closing the stream above has already flushed the compressor's final bytes, so
        // data.size() here is the full compressed length the ZWS header needs.
        if (signature.equals("ZWS"))
        {
            // Nine bytes: compressed length, one properties byte packed as (pb*5+lp)*9+lc, and the
            // dictionary size; with the library defaults pb 2, lp 0, lc 3 that byte is (2*5+0)*9+3
            // = 93.
            ByteBuffer lzma = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).putInt(data.size())
                    .put((byte) ((options.getPb() * 5 + options.getLp()) * 9 + options.getLc())).putInt(options.getDictSize());
            out.writeBytes(lzma.array());
        }
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    @Test
    public void testAotPackage() throws Exception
    {
        Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.test", null);
        // The root SWF is zlib-compressed and the second SWF, placed in a subdirectory, is
        // LZMA-compressed, so both decoders are exercised in one package.
        Files.write(new File(dir, "app.swf").toPath(), compressed(swf("ROOTCODE"), "CWS"));
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "sub/more.swf").toPath(), compressed(swf("MORECODE"), "ZWS"));
        Adt r = Adt.run(dir, Fixtures.argv("-package", "-target", "ipa-test", Fixtures.iosSigning(dir, "iOS"), "out.ipa",
                "app.xml", "app.swf", "sub"));
        assertEquals(0, r.exit, r.toString());

        File ipa = new File(dir, "out.ipa");
        // The SWFs (zlib and LZMA compressed) keep everything but their code, uncompressed: the header
        // (with the new length), frame and End tag.
        byte[] stripped = Fixtures.swf(27, Fixtures.EMPTY_SWF_BODY);
        assertArrayEquals(stripped, Fixtures.entry(ipa, APP + "app.swf").getBytes(StandardCharsets.ISO_8859_1));
        assertArrayEquals(stripped, Fixtures.entry(ipa, APP + "sub/more.swf").getBytes(StandardCharsets.ISO_8859_1));
        // CodeResources keys files by their path inside the app, so the subdirectory SWF must
        // appear under sub/more.swf.
        assertTrue(Fixtures.entry(ipa, APP + "_CodeSignature/CodeResources").contains("<key>sub/more.swf</key>"));

        // The executable is a fat binary with both ARM slices.
        assertTrue(IPAInterpreterTest.executable(dir, ipa).contains("are: armv7 arm64"));
        // Besides checking signatures, this thins each slice into dir/armv7 and dir/arm64, which
        // the loop below reads, so it must run first.
        IPAInterpreterTest.assertSigned(dir, "armv7", "arm64");
        // The code of both SWFs is in each slice.
        for (String arch : List.of("armv7", "arm64"))
        {
            // Reading as ISO-8859-1 maps each byte to one char, so contains acts as a byte search
            // in the binary.
            String slice = Files.readString(new File(dir, arch).toPath(), StandardCharsets.ISO_8859_1);
            assertTrue(slice.contains("ROOTCODE") && slice.contains("MORECODE"), arch);
        }
    }

    /** The .swf entries of a package. */
    static List<String> swfs(File ipa) throws Exception
    {
        // Entry names in archive order, keeping only SWFs.
        return Fixtures.names(ipa).stream().filter(n -> n.endsWith(".swf")).toList();
    }

    @Test
    public void testInitialContentAtItsPath() throws Exception
    {
        // sub.xml is the usual descriptor with its initial content path changed from app.swf to
        // swf/main.swf.
        Files.writeString(new File(dir, "sub.xml").toPath(), Files.readString(
                Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.test", null).toPath()).replace("app.swf", "swf/main.swf"));
        new File(dir, "src/swf").mkdirs();
        Files.write(new File(dir, "src/swf/main.swf").toPath(), swf("ROOTCODE"));
        new File(dir, "build").mkdir();
        Files.write(new File(dir, "build/out.swf").toPath(), swf("ROOTCODE"));
        List<String> signing = Fixtures.iosSigning(dir, "iOS");
        byte[] stripped = Fixtures.swf(27, Fixtures.EMPTY_SWF_BODY);
        // Every target writes to sub.ipa, replacing the previous run's output.
        for (String target : List.of("ipa-test", "ipa-debug", "ipa-ad-hoc", "ipa-app-store"))
        {
            // With -C src the file is read from src/swf/main.swf but enters the package as
            // swf/main.swf, the path the descriptor names.
            Adt r = Adt.run(dir, Fixtures.argv("-package", "-target", target, signing, "sub.ipa", "sub.xml", "-C", "src", "swf/main.swf"));
            assertEquals(0, r.exit, target + "\n" + r);
            File ipa = new File(dir, "sub.ipa");
            // Exactly one SWF, at the descriptor's path, for AOT and non-AOT targets alike.
            assertEquals(List.of(APP + "swf/main.swf"), swfs(ipa), target);
            assertArrayEquals(stripped, Fixtures.entry(ipa, APP + "swf/main.swf").getBytes(StandardCharsets.ISO_8859_1), target);
        }
        // -e maps build/out.swf to the package path app.swf, which app.xml names, so the package
        // holds a single SWF.
        Adt r = Adt.run(dir, Fixtures.argv("-package", "-target", "ipa-test", signing, "e.ipa", "app.xml", "-e", "build/out.swf", "app.swf"));
        assertEquals(0, r.exit, r.toString());
        assertEquals(List.of(APP + "app.swf"), swfs(new File(dir, "e.ipa")));
    }

    @Test
    public void testFromIntermediatePackage() throws Exception
    {
        // The descriptor lists both the desktop and the mobileDevice profile.
        Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.test", "<supportedProfiles>desktop mobileDevice</supportedProfiles>");
        byte[] swf = swf("ROOTCODE");
        Files.write(new File(dir, "app.swf").toPath(), swf);
        Files.writeString(new File(dir, "notes.txt").toPath(), "notes");
        // -prepare writes an unsigned intermediate package from the descriptor, SWF and text file.
        Adt r = Adt.run(dir, "-prepare", "in.airi", "app.xml", "app.swf", "notes.txt");
        assertEquals(0, r.exit, r.toString());
        List<String> signing = Fixtures.iosSigning(dir, "iOS");
        for (String target : List.of("ipa-test", "ipa-test-interpreter", "ipa-test-interpreter-simulator"))
        {
            // Each target is built twice, once from the intermediate package and once from the
            // loose files, with the same platform SDK, so the two results can be compared.
            r = Adt.run(dir, Fixtures.argv("-package", "-target", target, signing, "airi.ipa", "in.airi", "-platformsdk", Fixtures.SIMULATOR_SDK));
            assertEquals(0, r.exit, target + "\n" + r);
            r = Adt.run(dir, Fixtures.argv("-package", "-target", target, signing, "files.ipa", "app.xml", "-platformsdk",
                    Fixtures.SIMULATOR_SDK, "app.swf", "notes.txt"));
            assertEquals(0, r.exit, target + "\n" + r);
            File ipa = new File(dir, "airi.ipa");
            // Both routes must give the same entry names in the same order.
            assertEquals(Fixtures.names(new File(dir, "files.ipa")), Fixtures.names(ipa), target);
            assertEquals(List.of(APP + "app.swf"), swfs(ipa), target);
            // Only the AOT target ipa-test strips the code; the interpreter targets keep the SWF
            // byte for byte.
            byte[] content = target.equals("ipa-test") ? Fixtures.swf(27, Fixtures.EMPTY_SWF_BODY) : swf;
            assertArrayEquals(content, Fixtures.entry(ipa, APP + "app.swf").getBytes(StandardCharsets.ISO_8859_1), target);
        }
    }

    @Test
    public void testDistributionTargets() throws Exception
    {
        Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.test", null);
        Files.write(new File(dir, "app.swf").toPath(), swf("ROOTCODE"));
        List<String> signing = Fixtures.iosSigning(dir, "iOS");
        // Each string is a target followed by its options, split on spaces into separate
        // arguments.
        for (String options : List.of("ipa-app-store", "ipa-app-store -embedBitcode no",
                "ipa-ad-hoc -hideAneLibSymbols yes -useLegacyAOT no", "ipa-debug -listen 7936"))
        {
            Adt r = Adt.run(dir, Fixtures.argv("-package", "-target", options.split(" "), signing, "out.ipa", "app.xml",
                    "app.swf"));
            assertEquals(0, r.exit, options + "\n" + r);
            assertTrue(IPAInterpreterTest.executable(dir, new File(dir, "out.ipa")).contains("are: armv7 arm64"), options);
        }
        // out.ipa now comes from the last entry, ipa-debug -listen 7936, which is why its
        // Info.plist carries the port.
        String info = Fixtures.entry(new File(dir, "out.ipa"), APP + "Info.plist");
        assertTrue(info.contains("<key>incomingDebugPort</key>\n\t<string>7936</string>"), info);

        // Any value other than yes or no is refused with exit code 2.
        Adt r = Adt.run(dir, Fixtures.argv("-package", "-target", "ipa-ad-hoc", "-hideAneLibSymbols", "maybe", signing,
                "out.ipa", "app.xml", "app.swf"));
        assertEquals(2, r.exit, r.toString());
        assertTrue(r.err.startsWith("Option -hideAneLibSymbols should be followed by a 'yes' or a 'no'"), r.toString());
    }

    @Test
    public void testShell() throws Exception
    {
        new File(dir, "outdir").mkdir();
        // Two abc inputs with -Xshell: the exit code stays 0 while stderr starts with a compile
        // failure for the missing provisioning profile.
        Adt r = Adt.run(dir, "-Xshell", "-Xsdk", "arm-shell", "-Xoutput", "outdir", "a.abc", "b.abc");
        assertEquals(0, r.exit, r.toString());
        assertTrue(r.err.startsWith("compile failure: Provisioning profile not specified."), r.toString());

        // -Xplatformsdk combined with this run is refused with exit code 2.
        r = Adt.run(dir, "-Xshell", "-Xplatformsdk", "dir", "-Xsdk", "arm-shell", "-Xoutput", "outdir", "a.abc");
        assertEquals(2, r.exit, r.toString());
        assertTrue(r.err.startsWith("-Xplatformsdk is supported for shell app only"), r.toString());
    }

    @Test
    public void testRootSwfUnreadable() throws Exception
    {
        Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.test", null);
        // Text with no SWF signature; adt stops with exit code 12 and names the file.
        Files.writeString(new File(dir, "app.swf").toPath(), "not a SWF");
        Adt r = Adt.run(dir, Fixtures.argv("-package", "-target", "ipa-test", Fixtures.iosSigning(dir, "iOS"), "out.ipa",
                "app.xml", "app.swf"));
        assertEquals(12, r.exit, r.toString());
        assertTrue((r.out + r.err).contains("app.swf is not a SWF file"), r.toString());
    }

    @Test
    public void testDamagedSdk() throws Exception
    {
        Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.test", null);
        Files.write(new File(dir, "app.swf").toPath(), swf("ROOTCODE"));
        new File(dir, "sdk/lib").mkdirs();
        // Copies the aot folder that sits beside the built jar into a private SDK tree.
        Fixtures.tool(dir, "cp", "-r", new File(Adt.JAR.getParentFile(), "aot").getPath(), "sdk/lib/aot");
        File missing = new File(dir, "sdk/lib/aot/lib/libRuntimeAOT.arm-air.a");
        // The delete must succeed, which proves the library existed in the copy, so the run really
        // meets a missing file.
        assertTrue(missing.delete());
        // -Xsdklocation points adt at the damaged copy instead of its own SDK.
        Adt r = Adt.run(dir, Fixtures.argv("-package", "-Xsdklocation", new File(dir, "sdk").getPath(), "-target", "ipa-test",
                Fixtures.iosSigning(dir, "iOS"), "out.ipa", "app.xml", "app.swf"));
        assertEquals(7, r.exit, r.toString());
        // Exit code 7, and stderr is exactly this line with the full path of the missing library.
        assertEquals("The SDK is damaged or incomplete: missing " + missing.getPath(), r.err.trim());
    }
}
