package com.adobe.ucf;

/**
 * The signer of application and extension packages: it writes META-INF/signatures.xml, an XML
 * signature over the manifest of file digests.
 */
public class UCFSigner extends CodeSigner
{
    public UCFSigner()
    {
    }

    @Override
    public void sign() throws Exception
    {
        throw new UnsupportedOperationException("package signatures are not written yet");
    }

    @Override
    public String getSignatureXML()
    {
        throw new UnsupportedOperationException("package signatures are not written yet");
    }

    /** Frameworks are signed only in iOS packages, which use their own signer. */
    @Override
    public String getFrameworkSignatureXML()
    {
        throw new UnsupportedOperationException("framework signatures are not supported in this package type");
    }
}
