/*
 * Builds an Android package on top of the base stream. Adding the descriptor is the main step: it
 * compiles AndroidManifest.xml with the SDK's aapt, stores a copy of the descriptor under assets/,
 * and adds the runtime's native files for the packager's ABI, plus the debug settings and download
 * URL when they are set. Application files and input-package entries are sent under assets/, and
 * no mimetype entry is written. Settings come from m_packager, cast to APKPackager. Signing goes
 * through an APKSigner; finalizeSig has to run after every entry is added, because it adds the
 * manifest and signature block last.
 */
package com.adobe.air.apk;

import com.adobe.air.ADT;
import com.adobe.air.ADTOutputStream;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.InvalidInputException;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;
import com.adobe.ucf.CodeSigner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The stream of an Android package. The application's files go under assets/; with the
 * descriptor come the compiled AndroidManifest.xml (and its resources), the SDK's runtime files
 * for the platform, the debugger settings and the runtime's download URL. It is signed as a JAR.
 */
public class APKOutputStream extends ADTOutputStream
{
    /**
     * Every application path gets this prefix, so paths named in the descriptor resolve under
     * assets/ inside the package.
     */
    private static final String ASSETS = "assets/";
    /**
     * Bound to the android: prefix on the manifest element; attributes are then set by their
     * literal "android:..." names, and merged attributes keep their own prefixes.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * @return the packaging configuration, e.g. apk-captive-runtime
     */
    public String getConfigType()
    {
        // The cast requires that the packager driving this stream is an APKPackager; any other
        // type throws ClassCastException.
        return ((APKPackager) m_packager).m_configuration;
    }

    @Override
    protected CodeSigner getCodeSigner()
    {
        // finalizeSig casts codeSigner back to APKSigner to read its manifest and signature block,
        // so this must return that type.
        return new APKSigner();
    }

    @Override
    public void addApplicationDescriptor(ApplicationDescriptor descriptor, boolean sign) throws IOException
    {
        super.addApplicationDescriptor(descriptor, sign);
        APKPackager packager = (APKPackager) m_packager;
        addAndroidManifest(descriptor, sign);
        // addData skips the addFile override, so the assets/ prefix is added here by hand.
        addData(descriptor.getBytes(), ASSETS + ADT.PATH_APP_DESCRIPTOR, new Date(), sign, true);

        String abi = packager.getABI();
        // listFiles returns null when the ABI folder is missing or not a folder; an empty folder
        // just adds no files.
        File[] runtime = new File(Utils.getSDKLibDir(), "android/lib/" + abi).listFiles();
        if (runtime == null)
        {
            throw new SDKDamagedException("lib/android/lib/" + abi);
        }
        // listFiles gives no fixed order, so sorting keeps the entry order the same on every
        // machine.
        Arrays.sort(runtime);
        for (File f : runtime)
        {
            // Calling super.addFile skips the assets/ prefix, so the native files land at
            // lib/<abi>/ at the package root.
            super.addFile(f, "lib/" + abi + "/" + f.getName(), sign);
        }

        if ("apk-debug".equals(packager.m_configuration))
        {
            // With host "devbox" and port 7936 this gives
            // "DebugHost=devbox\nincomingDebugPort=7936\n"; with neither set, an empty file is
            // still written.
            String settings = (packager.m_debugHost != null ? "DebugHost=" + packager.m_debugHost + "\n" : "")
                    + (packager.m_debugPort != 0 ? "incomingDebugPort=" + packager.m_debugPort + "\n" : "");
            addString(settings, "UTF-8", ASSETS + ADT.PATH_DEBUG, new Date(), sign);
        }
        if (packager.m_airDownloadURL != null)
        {
            addString(packager.m_airDownloadURL, "UTF-8", ASSETS + ADT.PATH_AIR + "/airDownloadURL", new Date(), sign);
        }
    }

    /**
     * The application's files go under assets/.
     */
    @Override
    public void addFile(File file, String path, boolean addToSignature) throws IOException
    {
        super.addFile(file, ASSETS + path, addToSignature);
    }

    /**
     * The files of an input package go under assets/ too.
     */
    @Override
    public void addFileFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException
    {
        addFileFromStream(ASSETS + entry.getName(), data, permissions, true);
    }

    /**
     * An Android package has no mimetype entry.
     */
    @Override
    public void addMimeTypeFile(String mimeType, boolean addToSignature)
    {
    }

    /**
     * Writes AndroidManifest.xml (package air.+id, version code and name, the name as label, the
     * descriptor's manifestAdditions merged in), has the SDK's aapt compile it against the SDK's
     * android.jar, and adds what aapt made.
     */
    private void addAndroidManifest(ApplicationDescriptor descriptor, boolean sign) throws IOException
    {
        File lib = Utils.getSDKLibDir();
        File aapt = new File(lib, "android/bin/aapt");
        File androidJar = new File(lib, "android/lib/android.jar");
        for (File f : new File[] { aapt, androidJar })
        {
            if (!f.exists())
            {
                throw new SDKDamagedException(f.getPath());
            }
        }
        // The finally block deletes this folder whether aapt succeeds or fails.
        File work = Utils.createTempDirectory();
        try
        {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.newDocument();
            Element manifest = doc.createElement("manifest");
            manifest.setAttribute("xmlns:android", ANDROID_NS);
            // The package is "air." plus the id, the same prefix AndroidDeviceOperations adds when
            // it installs, launches or queries an app.
            manifest.setAttribute("package", "air." + descriptor.id());
            manifest.setAttribute("android:versionCode", versionCode(descriptor.versionNumber()));
            manifest.setAttribute("android:versionName", descriptor.versionLabel());
            Element application = doc.createElement("application");
            // The label points to the app_name string written below, so the manifest and res
            // folder must be compiled together.
            application.setAttribute("android:label", "@string/app_name");
            manifest.appendChild(application);
            doc.appendChild(manifest);
            String additions = descriptor.androidManifestInfo();
            if (additions != null)
            {
                // The additions are merged after the base attributes, so any attribute they set,
                // such as package or android:versionCode, replaces the generated one.
                merge(builder.parse(new InputSource(new StringReader(additions))).getDocumentElement(), manifest);
            }
            write(doc, new File(work, "AndroidManifest.xml"));

            // aapt reads a string in double quotes as it is, but for \ and "
            Document strings = builder.newDocument();
            Element resources = strings.createElement("resources");
            Element name = strings.createElement("string");
            name.setAttribute("name", "app_name");
            // A name such as My "App" is written as "My \"App\"", with the outer quotes included.
            name.setTextContent("\"" + descriptor.name().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            resources.appendChild(name);
            strings.appendChild(resources);
            File values = new File(work, "res/values");
            values.mkdirs();
            write(strings, new File(values, "strings.xml"));

            File compiled = new File(work, "resources.ap_");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Both aapt streams go into one buffer, so the error shows everything aapt printed; -f
            // lets aapt overwrite resources.ap_.
            if (Utils.run(Arrays.asList(aapt.getPath(), "package", "-f", "-M",
                    new File(work, "AndroidManifest.xml").getPath(), "-S", new File(work, "res").getPath(),
                    "-I", androidJar.getPath(), "-F", compiled.getPath()), output, output) != 0)
            {
                throw new InvalidInputException("AndroidManifest.xml could not be compiled: " + output.toString(StandardCharsets.UTF_8));
            }
            try (ZipFile zip = new ZipFile(compiled))
            {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
                {
                    ZipEntry entry = e.nextElement();
                    // The compiled manifest and resources are added at the package root, not under
                    // assets/, and each takes the sign flag.
                    addFileFromStream(entry.getName(), zip.getInputStream(entry), DEFAULT_FILE_PERMISSONS, sign);
                }
            }
        }
        catch (IOException e)
        {
            // I/O errors and SDKDamagedException are rethrown as they are. Parser, transformer and
            // number errors, such as a non-numeric version part, become InvalidInputException.
            throw e;
        }
        catch (Exception e)
        {
            throw new InvalidInputException("AndroidManifest.xml could not be made: " + e.getMessage());
        }
        finally
        {
            Utils.deleteAll(work);
        }
    }

    /**
     * "a.b.c" gives a*1000000 + b*1000 + c.
     */
    private static String versionCode(String versionNumber)
    {
        // "1.2.3" gives ((1)*1000+2)*1000+3 = 1002003; "2.5" gives 2005000, because a missing part
        // counts as 0; parts after the third are ignored.
        List<String> parts = Arrays.asList(versionNumber.split("\\."));
        int code = 0;
        for (int i = 0; i < 3; i++)
        {
            code = code * 1000 + (i < parts.size() ? Integer.parseInt(parts.get(i)) : 0);
        }
        return Integer.toString(code);
    }

    /**
     * Copies from's attributes onto into, and appends its child elements; an application element
     * is merged into the one already there.
     */
    private static void merge(Element from, Element into)
    {
        NamedNodeMap attributes = from.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            into.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        for (Node n = from.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                // Only application is merged; getElementsByTagName(...).item(0) finds the
                // application element that addAndroidManifest created. Any other element is
                // appended, even when an element of the same name is already there.
                Node same = n.getNodeName().equals("application") ? into.getElementsByTagName("application").item(0) : null;
                if (same != null)
                {
                    merge((Element) n, (Element) same);
                }
                else
                {
                    // A node from the additions' document cannot be appended to another document,
                    // so it is deep-copied into the manifest's document first.
                    into.appendChild(into.getOwnerDocument().importNode(n, true));
                }
            }
        }
    }

    private static void write(Document doc, File f) throws Exception
    {
        try (OutputStream out = new FileOutputStream(f))
        {
            // A transformer with no stylesheet writes the DOM as it is.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        }
    }

    /** The signature file (.SF), which the base class writes. */
    @Override
    protected String getSignaturesPath()
    {
        return "META-INF/CERT.SF";
    }

    /**
     * Writes the signature file, then MANIFEST.MF and the PKCS#7 block.
     */
    @Override
    public void finalizeSig() throws IOException, GeneralSecurityException
    {
        // The base class writes CERT.SF first; codeSigner is null when the package is not signed,
        // and then nothing more is added.
        super.finalizeSig();
        if (codeSigner != null)
        {
            APKSigner signer = (APKSigner) codeSigner;
            Date now = new Date();
            // Both entries pass false for the sign flag, because they are signature files
            // themselves.
            addData(signer.getManifest(), "META-INF/MANIFEST.MF", now, false, true);
            // The block's extension is whatever key algorithm the signer reports.
            addData(signer.getSignatureBlock(), "META-INF/CERT." + signer.getKeyAlgorithm(), now, false, true);
        }
    }
}
