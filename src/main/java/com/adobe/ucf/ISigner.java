package com.adobe.ucf;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * Something that signs its output: a packager or a signer. UCF.parseSigningOptions hands it the
 * key, the certificates and the time-stamp URL, in that order; the key comes first.
 */
public interface ISigner
{
    void setPrivateKey(PrivateKey key);

    void setSignerCertificate(Certificate cert) throws CertificateException;

    /** @param certchain the signer's chain, signer certificate first */
    void setCertificateChain(Certificate[] certchain) throws CertificateException;

    /** Asks for an old-style second time stamp as well. */
    void setAlsoIncludeOldStyleTimestamp();

    /** @param url the RFC 3161 time-stamp service; without it nothing is time-stamped */
    void setTimestampURL(String url);

    /** @throws java.io.FileNotFoundException when the output folder is not writable */
    void setOutput(File output) throws IOException;
}
