package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Inputs the tests make for themselves: keystores, descriptors, SWF headers, PNG icons. */
public class Fixtures
{
    public static final String PASSWORD = "secret";

    /** A PKCS#12 keystore made with the tool's own -certificate command. */
    public static File keystore(File dir, String name) throws Exception
    {
        Adt r = Adt.run(dir, "-certificate", "-cn", "Signer " + name, "2048-RSA", name, PASSWORD);
        assertEquals(0, r.exit, r.toString());
        return new File(dir, name);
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
                + "<application xmlns=\"http://ns.adobe.com/air/application/" + ns + "\">\n"
                + (id == null ? "" : "  <id>" + id + "</id>\n")
                + "  <filename>TestApp</filename>\n  <name>Test App</name>\n  " + version + "\n"
                + "  <initialWindow><content>app.swf</content></initialWindow>\n"
                + (extra == null ? "" : extra + "\n")
                + "</application>\n";
        File f = new File(dir, name);
        Files.writeString(f.toPath(), xml, StandardCharsets.UTF_8);
        return f;
    }

    /** An uncompressed SWF of the given version: header, an empty frame-rate/size record and an End tag. */
    public static File swf(File dir, String name, int version) throws IOException
    {
        byte[] body = {0x00, 0x00, 0x18, 0x01, 0x00, 0x40, 0x00, 0x00, 0x00};
        int length = 8 + body.length;
        byte[] header = {'F', 'W', 'S', (byte) version, (byte) length, (byte) (length >> 8), 0, 0};
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(header);
        b.write(body);
        Files.write(f.toPath(), b.toByteArray());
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
}
