/*
 * Runs the built jar to check -migrate and the airn target. A migrated package must keep the
 * entries of the original and add a second XML signature, made with the new key, that covers the
 * original signature. The test proves this by validating that second signature and then altering
 * the original. Input that is not a package or is unsigned is refused without output, and airn
 * files made by -package and by -sign both carry the airn mimetype and verify.
 */
package com.adobe.air;

import static com.adobe.air.Fixtures.argv;
import static com.adobe.air.Fixtures.signing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** -migrate and the airn target, through the built jar. */
public class MigrateTest
{
    /**
     * Fresh working directory per test; app() writes the descriptor and SWF into it.
     */
    @TempDir
    File dir;

    @Test
    public void migrationSignatureCoversTheOriginal() throws Exception
    {
        File oldStore = Fixtures.keystore(dir, "old.p12");
        File newStore = Fixtures.keystore(dir, "new.p12");
        app();
        Adt made = Adt.run(dir, argv("-package", signing(oldStore), "-tsa", "none", "old.air", "app.xml", "app.swf"));
        assertEquals(0, made.exit, made.toString());
        // The output name migrated becomes migrated.air.
        Adt migrated = Adt.run(dir, argv("-migrate", signing(newStore), "-tsa", "none", "old.air", "migrated"));
        assertEquals(0, migrated.exit, migrated.toString());

        File before = new File(dir, "old.air"), after = new File(dir, "migrated.air");
        List<String> names = Fixtures.names(after);
        // Same entry names in the same order.
        assertEquals(Fixtures.names(before), names);
        for (String name : names)
            if (!name.equals("META-INF/signatures.xml"))
                assertEquals(Fixtures.entry(before, name), Fixtures.entry(after, name), name);
        try (ZipFile zip = new ZipFile(after))
        {
            // The mimetype entry stays uncompressed.
            assertEquals(ZipEntry.STORED, zip.getEntry("mimetype").getMethod());
        }
        // Checks the package against the old certificate and returns the original Signature
        // element.
        Element original = PackageTest.verify(after, Fixtures.certificate(oldStore));
        NodeList sigs = original.getOwnerDocument().getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        // Two signatures in document order: the original, then the migration signature at index 1.
        assertEquals(2, sigs.getLength());
        PublicKey key = Fixtures.certificate(newStore).getPublicKey();
        assertTrue(valid((Element) sigs.item(1), original, key));

        Element value = (Element) original.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
        // Replacing the first four characters of the original SignatureValue makes the migration
        // signature fail, which shows it signs the original's value.
        value.setTextContent("AAAA" + value.getTextContent().substring(4));
        assertFalse(valid((Element) sigs.item(1), original, key));
    }

    @Test
    public void notAPackageAndUnsignedInput() throws Exception
    {
        File store = Fixtures.keystore(dir, "new.p12");
        app();
        Files.writeString(new File(dir, "notes.txt").toPath(), "plain text");
        Adt text = Adt.run(dir, argv("-migrate", signing(store), "-tsa", "none", "notes.txt", "out"));
        // A plain text file is refused with exit code 12.
        assertEquals(12, text.exit, text.toString());
        assertTrue(text.err.contains("notes.txt is not a package"), text.toString());

        assertEquals(0, Adt.run(dir, "-prepare", "app.airi", "app.xml", "app.swf").exit);
        // The intermediate package from -prepare is unsigned, so migration refuses it.
        Adt unsigned = Adt.run(dir, argv("-migrate", signing(store), "-tsa", "none", "app.airi", "out"));
        assertEquals(12, unsigned.exit, unsigned.toString());
        assertTrue(unsigned.err.contains("app.airi is not signed"), unsigned.toString());
        // No output is written for the refused input.
        assertFalse(new File(dir, "out.air").exists());
    }

    @Test
    public void airnPackageAndSign() throws Exception
    {
        File store = Fixtures.keystore(dir, "cert.p12");
        app();
        // One airn file comes straight from -package and the other from -sign on an intermediate
        // package.
        Adt packaged = Adt.run(dir, argv("-package", signing(store), "-tsa", "none", "-target", "airn", "out.airn", "app.xml", "app.swf"));
        assertEquals(0, packaged.exit, packaged.toString());
        assertEquals(0, Adt.run(dir, "-prepare", "out.airi", "app.xml", "app.swf").exit);
        Adt signed = Adt.run(dir, argv("-sign", signing(store), "-tsa", "none", "-target", "airn", "out.airi", "signed.airn"));
        assertEquals(0, signed.exit, signed.toString());

        for (String name : List.of("out.airn", "signed.airn"))
        {
            File f = new File(dir, name);
            assertEquals(ADT.MIMETYPE_AIRN, Utils.getMimetype(f), name);
            PackageTest.verify(f, Fixtures.certificate(store));
        }
    }

    private void app() throws Exception
    {
        Fixtures.descriptor(dir, "app.xml", "27.0", "test.app", null);
        // SWF version 10.
        Fixtures.swf(dir, "app.swf", 10);
    }

    /** Core validation of the migration signature, whose reference is the original signature's Id. */
    private static boolean valid(Element migration, Element original, PublicKey key) throws Exception
    {
        // The migration element is the root of validation, and its key is the new certificate's
        // public key.
        DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(key), migration);
        // Registering Id as an ID attribute lets the migration signature's same-document reference
        // resolve to the original element; without it the reference has no target.
        ctx.setIdAttributeNS(original, null, "Id");
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
    }
}
