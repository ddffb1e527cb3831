package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Inputs the tests make for themselves (keystores, descriptors, SWF headers, PNG icons), and what they read back from packages. */
public class Fixtures
{
    public static final String PASSWORD = "secret";

    /** The -platformsdk folder of the stand-in simulator's developer tree. */
    public static final String SIMULATOR_SDK = new File(
            "stubs/xcode/Developer/Platforms/iPhoneSimulator.platform/Developer/SDKs/iPhoneSimulator.sdk").getAbsolutePath();

    /** PATH with the stand-ins for Mac and host commands (stubs/bin) first. */
    public static final String STUBS_PATH = new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH");

    /** The body of an empty SWF: an empty frame-size record, frame rate and count, a ShowFrame and the End tag. */
    public static final byte[] EMPTY_SWF_BODY = {0x00, 0x00, 0x18, 0x01, 0x00, 0x40, 0x00, 0x00, 0x00};

    /** A PKCS#12 keystore made with the tool's own -certificate command. */
    public static File keystore(File dir, String name) throws Exception
    {
        return keystore(dir, name, "-cn", "Signer " + name);
    }

    private static File keystore(File dir, String name, String... subject) throws Exception
    {
        Adt r = Adt.run(dir, argv("-certificate", subject, "2048-RSA", name, PASSWORD));
        assertEquals(0, r.exit, r.toString());
        return new File(dir, name);
    }

    /** The certificate of the keystore's only entry. */
    public static Certificate certificate(File keystore) throws Exception
    {
        KeyStore ks = KeyStore.getInstance("pkcs12");
        try (InputStream in = new FileInputStream(keystore))
        {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks.getCertificate(ks.aliases().nextElement());
    }

    /** The signing options for a keystore made by {@link #keystore}. */
    public static List<String> signing(File keystore)
    {
        return List.of("-storetype", "pkcs12", "-keystore", keystore.getPath(), "-storepass", PASSWORD);
    }

    /** A descriptor of the given namespace version ("27.0", "2.0", ...), with content app.swf; extra is put inside the root element. */
    public static File descriptor(File dir, String name, String ns, String id, String extra) throws IOException
    {
        String version = Double.parseDouble(ns.replaceAll("^(\\d+\\.\\d+).*", "$1")) >= 2.5
                ? "<versionNumber>1.2.3</versionNumber>" : "<version>1.2.3</version>";
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<application xmlns=\"" + ApplicationDescriptor.NAMESPACE_1_0.replace("1.0", ns) + "\">\n"
                + (id == null ? "" : "  <id>" + id + "</id>\n")
                + "  <filename>TestApp</filename>\n  <name>Test App</name>\n  " + version + "\n"
                + "  <initialWindow><content>app.swf</content></initialWindow>\n"
                + (extra == null ? "" : extra + "\n")
                + "</application>\n";
        File f = new File(dir, name);
        Files.writeString(f.toPath(), xml, StandardCharsets.UTF_8);
        return f;
    }

    /** An uncompressed SWF of the given version: the header, with the length, before body. */
    public static byte[] swf(int version, byte[] body)
    {
        int length = 8 + body.length;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[] {'F', 'W', 'S', (byte) version, (byte) length, (byte) (length >> 8), 0, 0});
        b.writeBytes(body);
        return b.toByteArray();
    }

    /** An empty uncompressed SWF of the given version. */
    public static File swf(File dir, String name, int version) throws IOException
    {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), swf(version, EMPTY_SWF_BODY));
        return f;
    }

    /** A PNG of the given size. */
    public static File png(File dir, String name, int size) throws IOException
    {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", f);
        return f;
    }

    /** Packages app.xml (namespace 27.0, the given id, extra inside its root) and app.swf as dir/app.apk (-target apk), signed with a new keystore. */
    public static File apk(File dir, String id, String extra) throws Exception
    {
        descriptor(dir, "app.xml", "27.0", id, extra);
        swf(dir, "app.swf", 10);
        Adt r = Adt.run(dir, argv("-package", "-target", "apk", signing(keystore(dir, "apk.p12")), "app.apk", "app.xml", "app.swf"));
        assertEquals(0, r.exit, r.toString());
        return new File(dir, "app.apk");
    }

    /**
     * iOS signing options: a new keystore dir/&lt;platform&gt;.p12 whose certificate has the team id
     * ABCDE12345 (its OU), and -provisioning-profile dir/&lt;platform&gt;.mobileprovision, a plist with
     * that Platform ("iOS" or "tvOS"), ApplicationIdentifierPrefix and the certificate.
     */
    public static List<String> iosSigning(File dir, String platform) throws Exception
    {
        File p12 = keystore(dir, platform + ".p12", "-cn", "iPhone Developer: Test", "-ou", "ABCDE12345");
        String cert = Base64.getEncoder().encodeToString(certificate(p12).getEncoded());
        File profile = new File(dir, platform + ".mobileprovision");
        Files.writeString(profile.toPath(), String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
                "<plist version=\"1.0\">", "<dict>", "<key>ApplicationIdentifierPrefix</key>", "<array>",
                "<string>ABCDE12345</string>", "</array>", "<key>Platform</key>", "<array>",
                "<string>" + platform + "</string>", "</array>", "<key>DeveloperCertificates</key>", "<array>",
                "<data>" + cert + "</data>", "</array>", "</dict>", "</plist>", ""));
        List<String> options = new ArrayList<>(signing(p12));
        options.addAll(List.of("-provisioning-profile", profile.getPath()));
        return options;
    }

    /**
     * Packages app.xml (namespace 27.0, id com.example.test, version 1.2.3) and app.swf as
     * dir/&lt;target&gt;.ipa with {@link #iosSigning} for iOS and -platformsdk the stand-in simulator SDK.
     */
    public static File ipa(File dir, String target) throws Exception
    {
        descriptor(dir, "app.xml", "27.0", "com.example.test", null);
        swf(dir, "app.swf", 10);
        Adt r = Adt.run(dir, argv("-package", "-target", target, iosSigning(dir, "iOS"), target + ".ipa", "app.xml",
                "-platformsdk", SIMULATOR_SDK, "app.swf"));
        assertEquals(0, r.exit, r.toString());
        return new File(dir, target + ".ipa");
    }

    /** Joins the signing options and the other arguments into one argv. */
    public static String[] argv(Object... parts)
    {
        List<String> all = new ArrayList<>();
        for (Object p : parts)
        {
            if (p instanceof List)
                for (Object o : (List<?>) p)
                    all.add(String.valueOf(o));
            else if (p instanceof String[])
                all.addAll(Arrays.asList((String[]) p));
            else
                all.add(String.valueOf(p));
        }
        return all.toArray(new String[0]);
    }

    /** Runs a command line tool and returns what it printed (stdout and stderr together), failing on a non-zero exit. */
    public static String tool(File dir, String... cmd) throws Exception
    {
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), String.join(" ", cmd) + "\n" + out);
        return out;
    }

    /** The entry names of a zip, in its order. */
    public static List<String> names(File zip) throws IOException
    {
        try (ZipFile z = new ZipFile(zip))
        {
            return Collections.list(z.entries()).stream().map(ZipEntry::getName).toList();
        }
    }

    /** The bytes of a zip's entry as ISO-8859-1 text, or null when it has no such entry. */
    public static String entry(File zip, String name) throws IOException
    {
        try (ZipFile z = new ZipFile(zip))
        {
            return z.getEntry(name) == null ? null
                    : new String(z.getInputStream(z.getEntry(name)).readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Writes a copy of a zip in which the last byte of one entry is changed; with rewriteDigest,
     * its SHA-256 digest in META-INF/signatures.xml is changed to match.
     */
    public static void tamper(File zip, String name, File copy, boolean rewriteDigest) throws Exception
    {
        try (ZipFile in = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy)))
        {
            byte[] original = in.getInputStream(in.getEntry(name)).readAllBytes();
            byte[] changed = original.clone();
            changed[changed.length - 1] ^= 1;
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            for (ZipEntry e : Collections.list(in.entries()))
            {
                byte[] data = in.getInputStream(e).readAllBytes();
                if (e.getName().equals(name))
                    data = changed;
                else if (rewriteDigest && e.getName().equals("META-INF/signatures.xml"))
                    data = new String(data, StandardCharsets.UTF_8).replace(Base64.getEncoder().encodeToString(sha256.digest(original)),
                            Base64.getEncoder().encodeToString(sha256.digest(changed))).getBytes(StandardCharsets.UTF_8);
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
            }
        }
    }
}
