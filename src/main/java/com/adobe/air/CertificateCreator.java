/*
 * Setters gather the subject fields, validity and password, and each one checks its input at once
 * and throws IllegalArgumentException on bad input. create then generates a new 2048-bit RSA key
 * pair and builds a version 3 certificate whose issuer is its own subject. It signs the
 * certificate with the new private key using SHA256withRSA. It stores the key and certificate
 * under one alias in a PKCS#12 keystore written to the output file. The output and password must
 * be set before create; if either is unset, create fails with CertificateCreationException.
 */
package com.adobe.air;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.BasicConstraintsExtension;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.ExtendedKeyUsageExtension;
import sun.security.x509.KeyUsageExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * Creates a self-signed RSA 2048 code-signing certificate and writes it, with its private key, to
 * a PKCS#12 file protected by a password (the -certificate command).
 */
public class CertificateCreator
{
    private static final String KEY_TYPE_RSA_2048 = "2048-RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String CODE_SIGNING_OID = "1.3.6.1.5.5.7.3.3";
    private static final String KEY_ALIAS = "1";
    private static final int DEFAULT_VALIDITY_YEARS = 5;

    private File m_output;
    private String m_password;
    private String m_name;
    private String m_organizationalUnit;
    private String m_organizationName;
    private String m_country;
    private int m_validityYears = DEFAULT_VALIDITY_YEARS;

    /** @throws IllegalArgumentException unless keyType is 2048-RSA */
    public void setKeyType(String keyType)
    {
        // Nothing is stored, because create always generates 2048-bit RSA keys; this check only
        // rejects other key types.
        if (!KEY_TYPE_RSA_2048.equals(keyType))
            throw new IllegalArgumentException("unsupported key type " + keyType);
    }

    /** The PKCS#12 file to write; nothing is written before create. */
    public void setOutput(File output)
    {
        m_output = output;
    }

    public void setPassword(String password)
    {
        m_password = password;
    }

    /** The common name (CN). */
    public void setName(String name)
    {
        m_name = name;
    }

    public void setOrganizationalUnit(String organizationalUnit)
    {
        m_organizationalUnit = organizationalUnit;
    }

    public void setOrganizationName(String organizationName)
    {
        m_organizationName = organizationName;
    }

    /** @throws IllegalArgumentException unless years is a positive whole number */
    public void setValidity(String years)
    {
        int n;
        try
        {
            // trim lets " 5 " parse as 5. A non-number such as "abc" becomes 0, so it is rejected
            // by the same check as zero and negative values.
            n = Integer.parseInt(years.trim());
        }
        catch (NumberFormatException e)
        {
            n = 0;
        }
        if (n <= 0)
            throw new IllegalArgumentException("validity period must be a positive whole number of years: " + years);
        m_validityYears = n;
    }

    /** @throws IllegalArgumentException unless country is a two-letter code */
    public void setCountry(String country)
    {
        // "us" passes and is stored as "US"; "USA" and "U1" throw. Only two letters can reach the
        // stored value, which is why getDistinguishedName appends it without escaping.
        if (!country.matches("[A-Za-z]{2}"))
            throw new IllegalArgumentException("country must be a two-letter code: " + country);
        m_country = country.toUpperCase();
    }

    /** Generates the key and certificate and writes the PKCS#12 file. */
    public void create() throws CertificateCreationException
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();

            Date from = new Date();
            // Validity runs from now to the same calendar date m_validityYears later. Calendar
            // clamps a Feb 29 start to Feb 28 when the end year is not a leap year.
            Calendar until = Calendar.getInstance();
            until.setTime(from);
            until.add(Calendar.YEAR, m_validityYears);

            // X500Principal parses the RFC 2253 string, and its DER encoding becomes the subject.
            // The same value is used as the issuer below, which makes the certificate self-signed.
            X500Name subject = new X500Name(new X500Principal(getDistinguishedName()).getEncoded());

            CertificateExtensions extensions = new CertificateExtensions();
            // Key usage bits follow the standard bit order, and only bit 0 is set, so the key may
            // make digital signatures only.
            boolean[] usage = new boolean[9];
            usage[0] = true; // digitalSignature
            KeyUsageExtension keyUsage = new KeyUsageExtension(usage);
            extensions.set(keyUsage.getName(), keyUsage);
            Vector<ObjectIdentifier> purposes = new Vector<ObjectIdentifier>();
            purposes.add(ObjectIdentifier.of(CODE_SIGNING_OID));
            ExtendedKeyUsageExtension extendedKeyUsage = new ExtendedKeyUsageExtension(purposes);
            extensions.set(extendedKeyUsage.getName(), extendedKeyUsage);
            // false marks the certificate as not a certificate authority; -1 means no path length
            // limit.
            BasicConstraintsExtension constraints = new BasicConstraintsExtension(false, -1);
            extensions.set(constraints.getName(), constraints);

            X509CertInfo info = new X509CertInfo();
            info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
            // 63 random bits give a non-negative serial below 2^63, so it never reads as a
            // negative number.
            info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(new BigInteger(63, new SecureRandom())));
            info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get(SIGNATURE_ALGORITHM)));
            info.set(X509CertInfo.SUBJECT, subject);
            info.set(X509CertInfo.ISSUER, subject);
            info.set(X509CertInfo.VALIDITY, new CertificateValidity(from, until.getTime()));
            info.set(X509CertInfo.KEY, new CertificateX509Key(keys.getPublic()));
            info.set(X509CertInfo.EXTENSIONS, extensions);

            X509CertImpl certificate = new X509CertImpl(info);
            certificate.sign(keys.getPrivate(), SIGNATURE_ALGORITHM);

            char[] password = m_password.toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            // Loading with null creates an empty keystore; setKeyEntry fails on a keystore that
            // was never loaded.
            store.load(null, null);
            // The same password protects both the key entry and the file written below.
            store.setKeyEntry(KEY_ALIAS, keys.getPrivate(), password, new Certificate[] {certificate});
            try (OutputStream out = new FileOutputStream(m_output))
            {
                store.store(out, password);
            }
        }
        catch (GeneralSecurityException | IOException | RuntimeException e)
        {
            // RuntimeException is caught too, so a null password or output, a parse error and
            // provider errors all reach the caller as CertificateCreationException. The message
            // keeps only the cause's message.
            throw new CertificateCreationException("unable to create certificate " + m_output + ": " + e.getMessage());
        }
    }

    /** CN, then OU, O and C when given, in RFC 2253 form. */
    private String getDistinguishedName()
    {
        // escapeValue escapes characters such as commas, so a name like "Dev, Team" stays one CN
        // value instead of splitting into extra attributes.
        StringBuilder dn = new StringBuilder("CN=").append(Rdn.escapeValue(m_name));
        if (m_organizationalUnit != null)
            dn.append(",OU=").append(Rdn.escapeValue(m_organizationalUnit));
        if (m_organizationName != null)
            dn.append(",O=").append(Rdn.escapeValue(m_organizationName));
        if (m_country != null)
            dn.append(",C=").append(m_country);
        return dn.toString();
    }
}
