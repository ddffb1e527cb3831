/*
 * Starts the external time-stamp server in stubs/tsa before each test and waits for its
 * "listening" line, then writes a keystore, descriptor and app.swf into the test directory; the
 * process is killed after each test. Packages made by -package and by -sign with a -tsa URL are
 * checked with PackageTest.verify, and their time-stamp token is checked with openssl ts against
 * the decoded signature value. A URL where nothing listens must produce exit 10 and leave no .air
 * or .tmp files.
 */
package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** -tsa: time-stamped package signatures from the stand-in time-stamp server (stubs/tsa/tsa). */
public class TimestampTest
{
    @TempDir
    File dir;

    private Process m_tsa;
    private String m_url;
    private File m_keystore;

    private static int freePort() throws Exception
    {
        // Binding port 0 lets the system choose; the socket is closed on return, so the port is
        // free for the server, or in noServerIsExit10 for nothing at all.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    @BeforeEach
    public void startTsa() throws Exception
    {
        int port = freePort();
        // The server gets the port and a tsa directory under the test directory, where its
        // certificate tsa/tsa.crt appears; stderr is discarded so nothing has to drain it.
        m_tsa = new ProcessBuilder(new File("stubs/tsa/tsa").getAbsolutePath(), String.valueOf(port),
                new File(dir, "tsa").getPath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks until the server prints its first line, so no test connects before the server is
        // ready; if the process exits silently, line is null and the assertion fails.
        String line = new BufferedReader(new InputStreamReader(m_tsa.getInputStream())).readLine();
        assertTrue(line != null && line.contains("listening"), String.valueOf(line));
        m_url = "http://127.0.0.1:" + port + "/";
        m_keystore = Fixtures.keystore(dir, "cert.p12");
        Fixtures.descriptor(dir, "app.xml", "27.0", "com.example.ts", null);
        Fixtures.swf(dir, "app.swf", 30);
    }

    @AfterEach
    public void stopTsa()
    {
        m_tsa.destroy();
    }

    /** The command with the signing options, -tsa tsa and the rest. */
    private String[] argv(String command, String tsa, String... rest)
    {
        // Same layout as PackageTest.signing, but with a server URL instead of "none" after -tsa.
        return Fixtures.argv(command, Fixtures.signing(m_keystore), "-tsa", tsa, rest);
    }

    /** The package validates, and its time stamp verifies (openssl ts) on the signature value's bytes. */
    private void checkTimestamped(File pkg) throws Exception
    {
        Element sig = PackageTest.verify(pkg, Fixtures.certificate(m_keystore));
        String value = sig.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0).getTextContent();
        Element ts = (Element) sig.getElementsByTagName("TimeStamp").item(0);
        // The time stamp must cover the element with Id PackageSignatureValue.
        assertEquals("#PackageSignatureValue", ts.getAttribute("URI"));
        // The MIME decoder skips the line breaks the signature value may contain; the token text
        // uses the basic decoder and so must be plain, unbroken base64.
        Files.write(new File(dir, "value.bin").toPath(), Base64.getMimeDecoder().decode(value));
        Files.write(new File(dir, "token.der").toPath(), Base64.getDecoder().decode(ts.getTextContent()));
        // -token_in reads token.der as a bare token rather than a full response, and -data hashes
        // value.bin so the token's imprint is compared with the signature value bytes.
        String out = Fixtures.tool(dir, "openssl", "ts", "-verify", "-token_in", "-in", "token.der", "-data", "value.bin",
                "-CAfile", "tsa/tsa.crt");
        assertTrue(out.contains("Verification: OK"), out);
    }

    @Test
    public void packageAndSignAreTimestamped() throws Exception
    {
        Adt r = Adt.run(dir, argv("-package", m_url, "out.air", "app.xml", "app.swf"));
        assertEquals(0, r.exit, r.toString());
        checkTimestamped(new File(dir, "out.air"));

        Adt prepared = Adt.run(dir, "-prepare", "out.airi", "app.xml", "app.swf");
        assertEquals(0, prepared.exit, prepared.toString());
        Adt signed = Adt.run(dir, argv("-sign", m_url, "out.airi", "signed.air"));
        assertEquals(0, signed.exit, signed.toString());
        checkTimestamped(new File(dir, "signed.air"));
    }

    @Test
    public void noServerIsExit10() throws Exception
    {
        // A freshly released port with no server behind it, so the connection is refused.
        String url = "http://127.0.0.1:" + freePort() + "/";
        Adt r = Adt.run(dir, argv("-package", url, "out.air", "app.xml", "app.swf"));
        assertEquals(10, r.exit, r.toString());
        assertTrue(r.err.contains(url), r.toString());
        // A failed time stamp leaves neither the package nor a temporary file.
        assertEquals(0, dir.list((d, n) -> n.endsWith(".air") || n.endsWith(".tmp")).length);
    }
}
