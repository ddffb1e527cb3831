package com.adobe.ucf;

import com.adobe.pki.TimestampException;
import com.adobe.pki.Timestamper;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The signer of application and extension packages: it writes META-INF/signatures.xml, a
 * signatures element holding one XML signature (PackageSignature). The signature's SignedInfo
 * references a Manifest (PackageSignatureManifest) that lists every signed entry with its SHA-256
 * digest; KeyInfo carries the signer's certificate chain.
 */
public class UCFSigner extends CodeSigner
{
    private static final String SIGNATURE_ID = "PackageSignature";

    static
    {
        // base64 values on one line, without the "&#13;" line ends the JDK's XML signature writes
        System.setProperty("com.sun.org.apache.xml.internal.security.ignoreLineBreaks", "true");
    }

    /**
     * Signs the manifest into a new signatures document: a ds:Signature (Id PackageSignature, its
     * SignatureValue's Id PackageSignatureValue) whose one reference is a Manifest
     * (PackageSignatureManifest, in a ds:Object) of every file's URI-escaped path and SHA-256 digest.
     */
    @Override
    public void sign() throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        m_document = factory.newDocumentBuilder().newDocument();
        Element root = m_document.createElement("signatures");
        m_document.appendChild(root);

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);
        List<Reference> refs = new ArrayList<Reference>();
        for (Map.Entry<String, byte[]> e : m_manifest.entrySet())
        {
            refs.add(fac.newReference(new URI(null, null, e.getKey(), null).toASCIIString(), sha256, null, null, null,
                    e.getValue()));
        }
        Manifest manifest = fac.newManifest(refs, SIGNATURE_ID + "Manifest");
        m_signature = signReferences(new DOMSignContext(m_privateKey, root),
                Collections.singletonList(fac.newReference("#" + SIGNATURE_ID + "Manifest", sha256, null, Manifest.TYPE, null)),
                Collections.singletonList(fac.newXMLObject(Collections.<XMLStructure>singletonList(manifest), null, null, null)),
                SIGNATURE_ID);
    }

    /**
     * Signs the references with the signer's key into a ds:Signature (Id id, its SignatureValue's Id
     * id + "Value") that carries the certificate chain and the given objects, appended to the
     * context's parent node, and returns it.
     */
    protected Element signReferences(DOMSignContext context, List<Reference> refs, List<XMLObject> objects, String id)
            throws GeneralSecurityException, MarshalException, XMLSignatureException
    {
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(m_privateKey.getAlgorithm().equals("EC") ? SignatureMethod.ECDSA_SHA256
                        : SignatureMethod.RSA_SHA256, null), refs);
        Certificate[] chain = (m_certificateChain != null) ? m_certificateChain : new Certificate[] { m_signerCertificate };
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Arrays.asList(chain))));
        context.setDefaultNamespacePrefix("");
        fac.newXMLSignature(si, ki, objects, id, id + "Value").sign(context);
        return (Element) context.getParent().getLastChild();
    }

    /** Time-stamps the signature made by sign (when a time-stamp URL is set) and returns the document. */
    @Override
    public String getSignatureXML() throws IOException, GeneralSecurityException
    {
        timestamp(m_signature);
        return serialize(m_document);
    }

    /**
     * When a time-stamp URL is set, appends to a ds:Signature a ds:Object (Id
     * its Id + "TimeStamp") with the RFC 3161 tokens the flags ask for, each in a TimeStamp element
     * whose URI names the SignatureValue: with FLAG_TIMESTAMP_URI_PACKAGE_VALUE a token on the
     * signature value's bytes (Over="value"), with FLAG_TIMESTAMP_URI_SIGNATURE_VALUE, the old
     * style, one on the SignatureValue element's base64 text (Over="text").
     *
     * @throws TimestampException when the time-stamp server fails
     */
    public void timestamp(Element signature) throws TimestampException
    {
        if (m_timestampURL == null)
        {
            return;
        }
        Document doc = signature.getOwnerDocument();
        Element value = (Element) signature.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
        String text = value.getTextContent();
        Element object = doc.createElementNS(XMLSignature.XMLNS, "Object");
        object.setAttribute("Id", signature.getAttribute("Id") + "TimeStamp");
        if ((m_timestampUriFlags & FLAG_TIMESTAMP_URI_PACKAGE_VALUE) != 0)
        {
            addTimestamp(object, value, "value", Base64.getMimeDecoder().decode(text));
        }
        if ((m_timestampUriFlags & FLAG_TIMESTAMP_URI_SIGNATURE_VALUE) != 0)
        {
            addTimestamp(object, value, "text", text.getBytes(StandardCharsets.UTF_8));
        }
        signature.appendChild(object);
    }

    private void addTimestamp(Element object, Element value, String over, byte[] data) throws TimestampException
    {
        Element ts = object.getOwnerDocument().createElementNS(null, "TimeStamp");
        ts.setAttribute("URI", "#" + value.getAttribute("Id"));
        ts.setAttribute("Over", over);
        ts.setTextContent(Base64.getEncoder().encodeToString(Timestamper.timestamp(m_timestampURL, data)));
        object.appendChild(ts);
    }

    /** The document as UTF-8 XML text. */
    public static String serialize(Document doc) throws IOException
    {
        try
        {
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        }
        catch (TransformerException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    private Document m_document;
    private Element m_signature;
}
