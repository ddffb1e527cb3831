package com.adobe.air.apk;

import com.adobe.ucf.CodeSigner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import sun.security.pkcs.PKCS7;

/**
 * Signs an Android package the way a JAR is signed: META-INF/MANIFEST.MF lists the digest of
 * every signed entry, the signature file (.SF) the digests of the manifest and of each of its
 * sections, and the PKCS#7 block signs the signature file.
 */
public class APKSigner extends CodeSigner
{
    @Override
    public void sign() throws Exception
    {
        String digestHeader = getDigestAlgorithm() + "-Digest: ";
        MessageDigest md = MessageDigest.getInstance(getDigestAlgorithm());
        Base64.Encoder base64 = Base64.getEncoder();
        ByteArrayOutputStream manifest = new ByteArrayOutputStream();
        ByteArrayOutputStream sections = new ByteArrayOutputStream();
        manifest.write(header("Manifest-Version: 1.0"));
        manifest.write(header(""));
        for (Map.Entry<String, byte[]> e : m_manifest.entrySet())
        {
            ByteArrayOutputStream section = new ByteArrayOutputStream();
            section.write(header("Name: " + e.getKey()));
            section.write(header(digestHeader + base64.encodeToString(e.getValue())));
            section.write(header(""));
            manifest.write(section.toByteArray());
            sections.write(header("Name: " + e.getKey()));
            sections.write(header(digestHeader + base64.encodeToString(md.digest(section.toByteArray()))));
            sections.write(header(""));
        }
        m_manifestBytes = manifest.toByteArray();

        ByteArrayOutputStream sf = new ByteArrayOutputStream();
        sf.write(header("Signature-Version: 1.0"));
        sf.write(header(getDigestAlgorithm() + "-Digest-Manifest: " + base64.encodeToString(md.digest(m_manifestBytes))));
        sf.write(header(""));
        sf.write(sections.toByteArray());
        m_signatureFile = sf.toByteArray();

        X509Certificate[] chain = Arrays.copyOf(m_certificateChain, m_certificateChain.length, X509Certificate[].class);
        String keyAlgorithm = getKeyAlgorithm();
        m_signatureBlock = PKCS7.generateNewSignedData("SHA256with" + (keyAlgorithm.equals("EC") ? "ECDSA" : keyAlgorithm),
                null, m_privateKey, chain, m_signatureFile, false, false, null);
    }

    /**
     * One manifest header and its line end, broken into lines of at most 72 bytes; each further
     * line starts with a space. A UTF-8 character is never split.
     */
    private static byte[] header(String line)
    {
        byte[] b = line.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int start = 0;
        int width = 72;
        while (b.length - start > width)
        {
            int end = start + width;
            while ((b[end] & 0xC0) == 0x80)
            {
                end--;
            }
            out.write(b, start, end - start);
            out.write('\r');
            out.write('\n');
            out.write(' ');
            start = end;
            width = 71;
        }
        out.write(b, start, b.length - start);
        out.write('\r');
        out.write('\n');
        return out.toByteArray();
    }

    /** META-INF/MANIFEST.MF made by the last sign. */
    public byte[] getManifest()
    {
        return m_manifestBytes;
    }

    /** The signature file (.SF) made by the last sign. */
    @Override
    public String getSignatureXML()
    {
        return new String(m_signatureFile, StandardCharsets.UTF_8);
    }

    /** The key's algorithm (RSA, EC), which names the signature block. */
    public String getKeyAlgorithm()
    {
        return m_privateKey.getAlgorithm();
    }

    /** The PKCS#7 signature block (.RSA or .EC) made by the last sign. */
    public byte[] getSignatureBlock()
    {
        return m_signatureBlock;
    }

    private byte[] m_manifestBytes;
    private byte[] m_signatureFile;
    private byte[] m_signatureBlock;
}
