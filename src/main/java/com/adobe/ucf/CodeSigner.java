package com.adobe.ucf;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Signs the files of a package. UCFOutputStream sets the key first, then the certificates and the
 * time-stamp URL; for each signed file it feeds the raw bytes to updateFileDigest, takes
 * finalizeFileDigest (which also starts the next file) and records it with
 * addFileDigestToManifest; at the end it calls sign and stores getSignatureXML. sign may run
 * more than once per package.
 */
public abstract class CodeSigner
{
    /** Time-stamp the package signature's value. */
    public static final int FLAG_TIMESTAMP_URI_PACKAGE_VALUE = 1;
    /** Also time-stamp the signature value the old way (a second time stamp). */
    public static final int FLAG_TIMESTAMP_URI_SIGNATURE_VALUE = 2;

    protected PrivateKey m_privateKey;
    protected Certificate m_signerCertificate;
    protected Certificate[] m_certificateChain;
    /** Null means no time stamp. */
    protected String m_timestampURL;
    protected int m_timestampUriFlags = FLAG_TIMESTAMP_URI_PACKAGE_VALUE;
    /** Package path to file digest, in the order the files were added. */
    protected Map<String, byte[]> m_manifest = new LinkedHashMap<String, byte[]>();

    private MessageDigest m_fileDigest;

    public void setPrivateKey(PrivateKey key)
    {
        m_privateKey = key;
    }

    public void setTimestampUriFlags(int flags)
    {
        m_timestampUriFlags = flags;
    }

    public void setCertificateChain(Certificate[] certchain) throws CertificateException
    {
        m_certificateChain = certchain;
    }

    public void setSignerCertificate(Certificate cert) throws CertificateException
    {
        m_signerCertificate = cert;
    }

    public void setTimestampURL(String url)
    {
        m_timestampURL = url;
    }

    /** The digest algorithm for file digests (a JCA name). */
    protected String getDigestAlgorithm()
    {
        return "SHA-256";
    }

    public void updateFileDigest(byte[] b, int off, int len)
    {
        fileDigest().update(b, off, len);
    }

    /** The digest of the current file; the next update starts a new file. */
    public byte[] finalizeFileDigest()
    {
        return fileDigest().digest();
    }

    public void addFileDigestToManifest(byte[] digest, String path)
    {
        m_manifest.put(path, digest);
    }

    /** Signs the manifest collected so far. */
    public abstract void sign() throws Exception;

    /** The package signature document made by the last sign. */
    public abstract String getSignatureXML() throws IOException, GeneralSecurityException;

    /**
     * The signature document of the framework just signed. Only iOS packages sign frameworks
     * (UCFOutputStream.finalizeFrameworkSig is reached for iOS targets alone), and their signer
     * overrides this.
     */
    public String getFrameworkSignatureXML() throws IOException, GeneralSecurityException
    {
        throw new UnsupportedOperationException("framework signatures are not supported in this package type");
    }

    private MessageDigest fileDigest()
    {
        if (m_fileDigest == null)
        {
            try
            {
                m_fileDigest = MessageDigest.getInstance(getDigestAlgorithm());
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return m_fileDigest;
    }
}
