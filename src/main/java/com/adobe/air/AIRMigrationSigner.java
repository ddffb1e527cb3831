package com.adobe.air;

import com.adobe.ucf.ISigner;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Adds a migration signature, made with a new certificate, to a copy of a signed package.
 */
public class AIRMigrationSigner implements ISigner
{
    public void setInput(File input)
    {
        m_input = input;
    }

    @Override
    public void setOutput(File output) throws IOException
    {
        m_output = output;
    }

    @Override
    public void setPrivateKey(PrivateKey key)
    {
        m_privateKey = key;
    }

    @Override
    public void setSignerCertificate(Certificate cert)
    {
        m_signerCertificate = cert;
    }

    @Override
    public void setCertificateChain(Certificate[] chain)
    {
        m_certificateChain = chain;
    }

    @Override
    public void setAlsoIncludeOldStyleTimestamp()
    {
        m_oldStyleTimestamp = true;
    }

    @Override
    public void setTimestampURL(String url)
    {
        m_timestampURL = url;
    }

    /**
     * Writes the input, with the migration signature added, to the output.
     */
    public void sign() throws GeneralSecurityException, InvalidInputException, IOException
    {
        throw new UnsupportedOperationException("-migrate");
    }

    protected File m_input;
    protected File m_output;
    protected PrivateKey m_privateKey;
    protected Certificate m_signerCertificate;
    protected Certificate[] m_certificateChain;
    protected boolean m_oldStyleTimestamp;
    protected String m_timestampURL;
}
