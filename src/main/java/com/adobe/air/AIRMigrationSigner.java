/*
 * Produces a copy of a signed package that also carries a second signature, made with the key set
 * on this signer. sign() first checks that the input is a package holding META-INF/signatures.xml.
 * It then builds the new signatures document in memory through addMigrationSignature, writes every
 * entry into a temporary file beside the output with that document in place of the old one, and
 * moves the temporary file over the output. The key, signReferences, timestamp and serialize come
 * from UCFSigner. setInput and setOutput must both be called before sign().
 */
package com.adobe.air;

import com.adobe.ucf.ISigner;
import com.adobe.ucf.UCFSigner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Adds a migration signature, made with a new certificate, to a copy of a signed package. The
 * migration signature is a second XML signature in META-INF/signatures.xml, beside the package
 * signature, with one reference: the package signature element, by its Id. It is time-stamped
 * as the package signature is.
 */
public class AIRMigrationSigner extends UCFSigner implements ISigner
{
    /**
     * Archive path of the signatures document, read from the input and replaced in the copy.
     */
    private static final String PATH_SIGNATURES = "META-INF/signatures.xml";
    /**
     * Id given to the appended Signature element.
     */
    private static final String MIGRATION_SIGNATURE_ID = "MigrationSignature";

    /**
     * The package to migrate; sign() reads its mimetype, its signatures.xml and its entries.
     */
    public void setInput(File input)
    {
        m_input = input;
    }

    @Override
    public void setOutput(File output) throws IOException
    {
        // Only records the path; sign() creates its temporary file in this file's folder.
        m_output = output;
    }

    @Override
    public void setAlsoIncludeOldStyleTimestamp()
    {
        // Sets both timestamp URI flags at once, OR-ed into one value.
        setTimestampUriFlags(FLAG_TIMESTAMP_URI_PACKAGE_VALUE | FLAG_TIMESTAMP_URI_SIGNATURE_VALUE);
    }

    /**
     * Writes the input, with the migration signature added, to the output: every entry is copied
     * in its order, and signatures.xml is replaced by the one holding both signatures.
     */
    @Override
    public void sign() throws GeneralSecurityException, InvalidInputException, IOException
    {
        // Checked before any temporary file exists, so a non-package input leaves nothing behind.
        if (Utils.getMimetype(m_input) == null)
        {
            throw new InvalidInputException(m_input.getPath() + " is not a package");
        }
        // Made absolute so getParentFile is not null for a bare name such as "out.air", which
        // keeps the temporary file in the output's folder.
        File output = m_output.getAbsoluteFile();
        // Same folder as the output, so the final move stays on one file system.
        File temp = File.createTempFile("adt-migrate", ".tmp", output.getParentFile());
        try (ZipFile in = new ZipFile(m_input))
        {
            ZipEntry signatures = in.getEntry(PATH_SIGNATURES);
            if (signatures == null)
            {
                throw new InvalidInputException(m_input.getPath() + " is not signed");
            }
            byte[] migrated;
            try (InputStream s = in.getInputStream(signatures))
            {
                // The whole new signatures document is built before copying starts, so a parse or
                // signing failure happens before any entry is written.
                migrated = addMigrationSignature(s);
            }

            // A plain stream with no descriptor hook, so entries are written just as given.
            ADTOutputStream out = new ADTOutputStream();
            out.setOutput(temp);
            // Supplies each entry's stored permissions from the input's central directory.
            CentralDirectoryReader cdr = new CentralDirectoryReader(in);
            try
            {
                // Entries are written in the input's order.
                for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();)
                {
                    ZipEntry entry = e.nextElement();
                    String name = entry.getName();
                    if (name.equals(PATH_SIGNATURES))
                    {
                        // The rebuilt document takes the old one's place and is not itself added
                        // to a signature.
                        out.addData(migrated, name, new Date(), false, true);
                    }
                    else if (name.equals("mimetype"))
                    {
                        // stays stored, as the first entry
                        out.addData(in.getInputStream(entry).readAllBytes(), name, new Date(), false, false);
                    }
                    else
                    {
                        cdr.searchHeader(name);
                        // Copied with the input's stored permissions and left out of any new
                        // signature, since the existing package signature already covers it.
                        out.addFileFromStream(name, in.getInputStream(entry), cdr.getPermissions(), false);
                    }
                }
            }
            finally
            {
                // Closed in finally so the temporary file is released even when a copy fails, and
                // always before the move.
                out.close();
            }
            // Replaces any existing output file.
            Files.move(temp.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        finally
        {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the partial file.
            temp.delete();
        }
    }

    /**
     * Reads signatures.xml and returns it with the migration signature appended to its root.
     */
    private byte[] addMigrationSignature(InputStream signatures) throws GeneralSecurityException, IOException
    {
        Document doc;
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Needed so getElementsByTagNameNS below matches elements in the XML signature
            // namespace.
            dbf.setNamespaceAware(true);
            doc = dbf.newDocumentBuilder().parse(signatures);
        }
        catch (SAXException | ParserConfigurationException e)
        {
            // Parse errors become InvalidInputException; read errors still surface as IOException.
            throw new InvalidInputException(m_input.getPath() + " has an unreadable " + PATH_SIGNATURES);
        }
        NodeList found = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (found.getLength() == 0)
        {
            throw new InvalidInputException(m_input.getPath() + " is not signed");
        }
        // The first Signature element in document order is the one the migration signature points
        // to.
        Element original = (Element) found.item(0);

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // Same-document reference by Id, so an Id of "S1" gives "#S1"; it is digested with SHA-256
        // after inclusive canonicalization.
        Reference ref = fac.newReference("#" + original.getAttribute("Id"),
                fac.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null)),
                null, null);
        // The root is the parent, so the new Signature element is appended beside the original.
        DOMSignContext ctx = new DOMSignContext(m_privateKey, doc.getDocumentElement());
        // Marks Id as an ID attribute; without it the "#Id" reference would not resolve in a DOM
        // parsed without a schema.
        ctx.setIdAttributeNS(original, null, "Id");
        Element migration;
        try
        {
            migration = signReferences(ctx, Collections.singletonList(ref), null, MIGRATION_SIGNATURE_ID);
        }
        catch (MarshalException | XMLSignatureException e)
        {
            // Wrapped so callers handle a single security exception type, keeping the cause.
            throw new GeneralSecurityException(e.getMessage(), e);
        }
        // time-stamped as the package signature is, on the migration signature's value
        timestamp(migration);
        // The whole document, both signatures included, becomes the new signatures.xml.
        return serialize(doc).getBytes(StandardCharsets.UTF_8);
    }

    protected File m_input;
    protected File m_output;
}
