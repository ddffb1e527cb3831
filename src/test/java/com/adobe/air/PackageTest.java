/*
 * Runs the packaging tool through Adt.run and Adt.runWith inside temporary directories, then
 * inspects the zip archives it writes. A keystore is built once for the class and reused through
 * signing(), and each test gets a fresh app.swf. verify parses META-INF/signatures.xml, checks the
 * signature value and every manifest digest against the zip entries, and requires the manifest to
 * list every other entry; TimestampTest reuses it. The tests cover entry order and placement,
 * -prepare followed by -sign, rejected descriptors, and the usage ping sent to a local HTTP
 * server.
 */
package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** -package, -prepare and -sign of .air/.airi packages, descriptor validation and the usage ping. */
public class PackageTest
{
    /**
     * A fresh directory for each test, so output names such as out.air and bad.air never collide
     * between tests.
     */
    @TempDir
    File dir;

    /**
     * Static, so one directory lives for the whole class and the keystore written into it before
     * the first test stays available to all of them.
     */
    @TempDir
    static File shared;

    private static File s_keystore;

    @BeforeAll
    public static void makeKeystore() throws Exception
    {
        s_keystore = Fixtures.keystore(shared, "cert.p12");
    }

    @BeforeEach
    public void makeSwf() throws Exception
    {
        Fixtures.swf(dir, "app.swf", 30);
    }

    /** The signing options of the shared keystore, without a time stamp. */
    private static List<String> signing()
    {
        // Copied so the two time-stamp options can be appended without changing the list that
        // Fixtures returns.
        List<String> s = new ArrayList<>(Fixtures.signing(s_keystore));
        s.addAll(List.of("-tsa", "none"));
        return s;
    }

    /**
     * Validates the package signature with the JDK's XML signature API: the SignedInfo against the
     * certificate, then every manifest reference against its entry; every other entry must be listed.
     * Returns the ds:Signature element.
     */
    static Element verify(File pkg, Certificate cert) throws Exception
    {
        try (ZipFile zip = new ZipFile(pkg))
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, getElementsByTagNameNS with XMLSignature.XMLNS would
            // find no Signature or Manifest element.
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("META-INF/signatures.xml")));
            Element sig = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
            DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), sig);
            Element manifest = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Manifest").item(0);
            // Registers Id as an ID attribute so that a same-document reference such as
            // "#<manifest Id>" resolves to the Manifest element.
            ctx.setIdAttributeNS(manifest, null, "Id");
            URIDereferencer dom = XMLSignatureFactory.getInstance("DOM").getURIDereferencer();
            // References beginning with "#" point into signatures.xml and go to the default DOM
            // dereferencer; every other URI names an entry in the package.
            ctx.setURIDereferencer((ref, c) -> {
                if (ref.getURI().startsWith("#"))
                    return dom.dereference(ref, c);
                try
                {
                    // The URI is parsed and its path taken so percent-escapes are decoded, e.g.
                    // "a%20b.txt" looks up the entry "a b.txt".
                    return new OctetStreamData(zip.getInputStream(zip.getEntry(new URI(ref.getURI()).getPath())));
                }
                catch (Exception e)
                {
                    // dereference may only throw URIReferenceException, so URI syntax and zip read
                    // errors are wrapped in it.
                    throw new javax.xml.crypto.URIReferenceException(e);
                }
            });
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
            // Core validation checks the signature value and the SignedInfo references; manifest
            // references are not covered by it, so the loop below validates each one.
            assertTrue(signature.validate(ctx), "signature value");
            List<String> listed = new ArrayList<>();
            // Only the first ds:Object is read, and each of its content items is cast to Manifest.
            for (Object o : signature.getObjects().get(0).getContent())
            {
                for (Reference r : ((Manifest) o).getReferences())
                {
                    assertTrue(r.validate(ctx), "digest of " + r.getURI());
                    listed.add(r.getURI());
                }
            }
            List<String> entries = new ArrayList<>(Fixtures.names(pkg));
            entries.remove("META-INF/signatures.xml");
            // Compared as lists, so an unlisted entry, an extra reference or a different order all
            // fail.
            assertEquals(entries, listed);
            // Returned so that callers can read SignatureValue and TimeStamp from it.
            return sig;
        }
    }

    @Test
    public void packageSignedAir() throws Exception
    {
        Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.app",
                "<icon><image16x16>icons/i16.png</image16x16></icon>");
        Fixtures.png(dir, "icons/i16.png", 16);
        new File(dir, "assets").mkdir();
        Files.writeString(new File(dir, "assets/data.txt").toPath(), "data");
        Files.writeString(new File(dir, "notes.txt").toPath(), "notes");

        // "icons" adds a whole directory, "-C assets data.txt" stores the file without its assets/
        // prefix, and "-e notes.txt docs/notes.txt" stores a file under a new path.
        Adt r = Adt.run(dir, Fixtures.argv("-package", signing(), "out.air", "app.xml", "app.swf", "icons",
                "-C", "assets", "data.txt", "-e", "notes.txt", "docs/notes.txt"));
        assertEquals(0, r.exit, r.toString());
        File air = new File(dir, "out.air");
        String list = Fixtures.tool(dir, "unzip", "-l", "out.air");
        List<String> listed = new ArrayList<>();
        // Only rows of unzip -l with a leading length and exactly four fields match (length, date,
        // time, name); the header, the dashed rules and the total row are skipped.
        for (String line : list.split("\n"))
            if (line.matches("\\s*\\d+\\s+\\S+\\s+\\S+\\s+\\S+"))
                listed.add(line.trim().split("\\s+")[3]);
        // Content comes out sorted by name (app.swf, data.txt, docs/…, icons/…) rather than in
        // command order, between the leading mimetype and descriptor and the trailing
        // signatures.xml.
        assertEquals(List.of("mimetype", "META-INF/AIR/application.xml", "app.swf", "data.txt", "docs/notes.txt",
                "icons/i16.png", "META-INF/signatures.xml"), listed, list);
        try (ZipFile zip = new ZipFile(air))
        {
            ZipEntry mimetype = zip.getEntry("mimetype");
            // The mimetype entry must be stored uncompressed.
            assertEquals(ZipEntry.STORED, mimetype.getMethod());
            assertEquals(ADT.MIMETYPE_AIR, new String(zip.getInputStream(mimetype).readAllBytes(), StandardCharsets.UTF_8));
        }
        Certificate cert = Fixtures.certificate(s_keystore);
        verify(air, cert);
        // A successful run leaves no .tmp files behind.
        assertEquals(0, dir.list((d, n) -> n.endsWith(".tmp")).length);

        // the same package with one byte of app.swf changed no longer validates
        File changed = new File(dir, "changed.air");
        Fixtures.tamper(air, "app.swf", changed, false);
        AssertionError failed = null;
        try
        {
            verify(changed, cert);
        }
        catch (AssertionError e)
        {
            failed = e;
        }
        // The message must name app.swf, so the failure has to come from that entry's digest check
        // rather than from the signature value or the entry list.
        assertTrue(failed != null && failed.getMessage().contains("app.swf"), String.valueOf(failed));
    }

    @Test
    public void prepareThenSign() throws Exception
    {
        Fixtures.descriptor(dir, "app.xml", "2.0", "com.example.old", null);
        // -prepare takes no signing options and writes an unsigned package with no signatures.xml.
        Adt prepared = Adt.run(dir, "-prepare", "out.airi", "app.xml", "app.swf");
        assertEquals(0, prepared.exit, prepared.toString());
        File airi = new File(dir, "out.airi");
        assertEquals(List.of("mimetype", "META-INF/AIR/application.xml", "app.swf"), Fixtures.names(airi));
        assertEquals(ADT.MIMETYPE_AIRI, Utils.getMimetype(airi));

        // Two routes from the same .airi: -sign, and -package given the .airi as its only input;
        // both must end up with the same entries and a valid signature.
        Adt signed = Adt.run(dir, Fixtures.argv("-sign", signing(), "out.airi", "signed.air"));
        assertEquals(0, signed.exit, signed.toString());
        Adt again = Adt.run(dir, Fixtures.argv("-package", signing(), "again.air", "out.airi"));
        assertEquals(0, again.exit, again.toString());
        for (String name : new String[] { "signed.air", "again.air" })
        {
            File air = new File(dir, name);
            assertEquals(List.of("mimetype", "META-INF/AIR/application.xml", "app.swf", "META-INF/signatures.xml"),
                    Fixtures.names(air));
            assertEquals(ADT.MIMETYPE_AIR, Utils.getMimetype(air));
            verify(air, Fixtures.certificate(s_keystore));
        }

        // only an intermediate package is signed
        Adt resigned = Adt.run(dir, Fixtures.argv("-sign", signing(), "signed.air", "resigned.air"));
        // Signing an already signed .air exits with 12, names the input on stderr, and leaves
        // neither output nor temporary files.
        assertEquals(12, resigned.exit, resigned.toString());
        assertTrue(resigned.err.contains("signed.air"), resigned.toString());
        assertFalse(new File(dir, "resigned.air").exists());
        assertEquals(0, dir.list((d, n) -> n.endsWith(".tmp")).length);
    }

    @Test
    public void invalidDescriptorsAndMissingSigningOptions() throws Exception
    {
        Fixtures.descriptor(dir, "noid.xml", "27.0", null, null);
        Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.app", null);
        Fixtures.descriptor(dir, "unknown.xml", "99.0", "com.example.app", null);
        // Each row is descriptor, content file and text expected on stdout: a missing <id>, a
        // package whose only content is the descriptor itself (the report must mention app.swf),
        // and an unknown namespace version.
        Object[][] cases = { { "noid.xml", "app.swf", "<id>" }, { "app.xml", "app.xml", "app.swf" },
                { "unknown.xml", "app.swf", "application/99.0" } };
        for (Object[] c : cases)
        {
            Adt r = Adt.run(dir, Fixtures.argv("-package", signing(), "bad.air", c[0], c[1]));
            assertEquals(12, r.exit, r.toString());
            assertTrue(r.out.contains((String) c[2]), r.toString());
            assertFalse(new File(dir, "bad.air").exists());
        }
        // -Xnovalidate skips those checks, so the descriptor-only package that was rejected above
        // is now built and still validates.
        Adt novalidate = Adt.run(dir, Fixtures.argv("-package", "-Xnovalidate", signing(), "nv.air", "app.xml", "app.xml"));
        assertEquals(0, novalidate.exit, novalidate.toString());
        verify(new File(dir, "nv.air"), Fixtures.certificate(s_keystore));

        Adt unsigned = Adt.run(dir, "-package", "u.air", "app.xml", "app.swf");
        // Without signing options, packaging from a descriptor and fileset fails, with the reason
        // written to stderr.
        assertTrue(unsigned.exit != 0 && unsigned.err.contains("Signing options required to package from descriptor and fileset"),
                unsigned.toString());
    }

    @Test
    public void usagePing() throws Exception
    {
        Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.ping", null);
        // Synchronized because the handler runs on the server's threads while the test thread
        // reads the list.
        List<String> queries = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port on the loopback address; the real one is read
        // back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            queries.add(x.getRequestMethod() + " " + x.getRequestURI().getQuery());
            // 204 with length -1 sends no body.
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        server.start();
        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ping";
            // AIR_NOADTPING empty leaves the ping on, and exactly one GET carrying the app id must
            // have arrived by the time the run returns.
            Adt r = Adt.runWith(dir, Map.of("AIR_ADTPING_URL", url, "AIR_NOADTPING", ""), null,
                    Fixtures.argv("-package", signing(), "a.air", "app.xml", "app.swf"));
            assertEquals(0, r.exit, r.toString());
            assertEquals(1, queries.size(), queries.toString());
            assertTrue(queries.get(0).startsWith("GET appId=com.example.ping&target=air&version="), queries.toString());

            Adt off = Adt.runWith(dir, Map.of("AIR_ADTPING_URL", url, "AIR_NOADTPING", "true"), null,
                    Fixtures.argv("-package", signing(), "b.air", "app.xml", "app.swf"));
            assertEquals(0, off.exit, off.toString());
            // With AIR_NOADTPING set to "true", the second run adds no request, so the count stays
            // at 1.
            assertEquals(1, queries.size(), queries.toString());
        }
        finally
        {
            // In finally, so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
