package com.adobe.air.ipa;

import com.adobe.air.Plist;
import com.adobe.ucf.CodeSigner;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signer of an iOS package: it lists the package's files in _CodeSignature/CodeResources, and
 * has a MachoSigner sign the executables (and frameworks) with the same key. The SHA-1 digests
 * of Info.plist and CodeResources, fed while those files are written, go into the Mach-O code
 * directories.
 */
public class IPASigner extends CodeSigner
{
    private final MachoSigner m_macho = new MachoSigner();
    private final MessageDigest m_infoPlistDigest = newSha1();
    private final MessageDigest m_codeResourcesDigest = newSha1();
    private final MessageDigest m_frameworkInfoPlistDigest = newSha1();
    private final MessageDigest m_frameworkCodeResourcesDigest = newSha1();
    private File m_machoFile;
    private String m_codeResources;
    /** Files of the framework being put together, by path inside its folder m_framework. */
    private final Map<String, byte[]> m_frameworkFiles = new LinkedHashMap<String, byte[]>();
    private String m_framework;
    private String m_signedFramework;

    private static MessageDigest newSha1()
    {
        try
        {
            return MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setPrivateKey(PrivateKey key)
    {
        super.setPrivateKey(key);
        m_macho.setPrivateKey(key);
    }

    @Override
    public void setSignerCertificate(Certificate cert) throws CertificateException
    {
        super.setSignerCertificate(cert);
        m_macho.setSignerCertificate(cert);
    }

    @Override
    public void setCertificateChain(Certificate[] chain) throws CertificateException
    {
        super.setCertificateChain(chain);
        m_macho.setCertificateChain(chain);
    }

    /** CodeResources lists SHA-1 digests. */
    @Override
    protected String getDigestAlgorithm()
    {
        return "SHA-1";
    }

    /**
     * Also keeps the files of the framework being put together: those under a folder
     * Frameworks/&lt;name&gt;.framework/ other than the one of the framework signed last.
     */
    @Override
    public void addFileDigestToManifest(byte[] digest, String path)
    {
        super.addFileDigestToManifest(digest, path);
        String[] parts = path.split("/", 3);
        if (parts.length == 3 && parts[0].equals("Frameworks") && parts[1].endsWith(".framework")
                && !parts[1].equals(m_signedFramework))
        {
            m_frameworkFiles.put(parts[2], digest);
            m_framework = parts[1];
        }
    }

    /** Makes the application's CodeResources from the files listed so far. */
    @Override
    public void sign()
    {
        m_codeResources = codeResources(m_manifest);
    }

    /** The application's CodeResources. */
    @Override
    public String getSignatureXML()
    {
        return m_codeResources;
    }

    /**
     * The CodeResources of the framework being signed, listing its files relative to its folder.
     * The next framework starts with no files.
     */
    @Override
    public String getFrameworkSignatureXML()
    {
        String xml = codeResources(m_frameworkFiles);
        m_frameworkFiles.clear();
        m_signedFramework = m_framework;
        return xml;
    }

    /** A CodeResources plist: every file with its base64 SHA-1 under "files", sorted by path. */
    private static String codeResources(Map<String, byte[]> files)
    {
        Plist plist = new Plist()
        {
        };
        Plist.DictionaryNode listed = plist.getRootDictionary().putDictionary("files");
        for (Map.Entry<String, byte[]> e : new TreeMap<String, byte[]>(files).entrySet())
        {
            listed.putData(e.getKey(), e.getValue());
        }
        plist.getRootDictionary().putDictionary("rules").putBoolean(".*", true);
        return plist.getXMLString();
    }

    public void updateInfoPlistDigest(byte[] bytes, int numBytes)
    {
        m_infoPlistDigest.update(bytes, 0, numBytes);
    }

    public void updateCodeResourcesDigest(byte[] bytes, int numBytes)
    {
        m_codeResourcesDigest.update(bytes, 0, numBytes);
    }

    public void updateFrameworkInfoPlistDigest(byte[] bytes, int numBytes)
    {
        m_frameworkInfoPlistDigest.update(bytes, 0, numBytes);
    }

    public void updateFrameworkCodeResourcesDigest(byte[] bytes, int numBytes)
    {
        m_frameworkCodeResourcesDigest.update(bytes, 0, numBytes);
    }

    /** The SHA-1 of the signing certificate in hex, as codesign takes it. */
    public String getThumbPrint()
    {
        try
        {
            return m_macho.getThumbPrint();
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public boolean isDistributionCert()
    {
        try
        {
            return m_macho.isDistributionCert();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public void setEntitlementsPlist(EntitlementsPlist plist)
    {
        m_macho.setEntitlementsPlist(plist);
    }

    public void setFrameworkEntitlementsPlist(EntitlementsPlist plist)
    {
        m_macho.setFrameworkEntitlementsPlist(plist);
    }

    public void setAppIdentifier(String identifier)
    {
        m_macho.setApplicationIdentifier(identifier);
    }

    public void setFrameworkIdentifier(String identifier)
    {
        m_macho.setFrameworkIdentifier(identifier);
    }

    /**
     * Hands the framework's Info.plist and (unless a bare dylib) CodeResources digests to the
     * Mach-O signer; the digests restart for the next framework. A dylib without Info.plist
     * gets the digest of no bytes.
     */
    public void prepareToSignFramework(boolean isDylib, File binary)
            throws IOException, GeneralSecurityException
    {
        m_macho.setHashFrameworkInfoPlist(m_frameworkInfoPlistDigest.digest());
        byte[] codeResources = m_frameworkCodeResourcesDigest.digest();
        if (!isDylib)
            m_macho.setHashFrameworkCodeResources(codeResources);
        m_macho.prepareToSignFramework(isDylib);
    }

    /** Hands the application's Info.plist and CodeResources digests to the Mach-O signer. */
    public void prepareToSign() throws IOException, GeneralSecurityException
    {
        m_macho.setHashInfoPlist(m_infoPlistDigest.digest());
        m_macho.setHashCodeResources(m_codeResourcesDigest.digest());
        m_macho.prepareToSign();
    }

    public void setMachoFile(File file)
    {
        m_machoFile = file;
    }

    /** Signs the file given to setMachoFile in place; arch is 32 or 64. */
    public void signMacho(int arch) throws IOException, GeneralSecurityException
    {
        m_macho.sign(m_machoFile, arch);
    }
}
