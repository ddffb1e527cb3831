package com.adobe.air;

import com.adobe.ucf.ISigner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/**
 * Base of every packager. It keeps the source files by archive path (sorted), hands the signing
 * material to its stream, and has the stream write to a temporary file beside the output, which
 * renameOutput moves into place once the package is complete.
 */
public abstract class ADTPackager implements ISigner
{
    protected ADTPackager(String subtype)
    {
        m_subtype = subtype;
    }

    /**
     * Builds the package (signed when m_sign) into the output.
     */
    public abstract void createPackage() throws GeneralSecurityException, IOException;

    /**
     * Builds an unsigned intermediate package.
     */
    public void createIntermediate() throws GeneralSecurityException, IOException
    {
        m_sign = false;
        createPackage();
    }

    /**
     * Sets the intermediate package that createPackage signs.
     */
    public abstract void setIntermediateFile(File f);

    /**
     * @return a new stream of the kind this packager writes; called once
     */
    protected ADTOutputStream createStream()
    {
        return new ADTOutputStream();
    }

    public ADTOutputStream getADTStream()
    {
        if (m_stream == null)
        {
            m_stream = createStream();
        }
        return m_stream;
    }

    public ADTOutputStream getStream()
    {
        return getADTStream();
    }

    /**
     * Opens a temporary file in the output's folder for the stream to write to.
     */
    @Override
    public void setOutput(File output) throws IOException
    {
        File dir = output.getAbsoluteFile().getParentFile();
        if (dir == null || !dir.isDirectory() || !dir.canWrite())
        {
            throw new FileNotFoundException(String.valueOf(dir));
        }
        m_output = output;
        m_tempOutput = File.createTempFile("adt-" + m_subtype, ".tmp", dir);
        getADTStream().setOutput(m_tempOutput);
    }

    public File getOutput()
    {
        return m_output;
    }

    /**
     * Moves the finished temporary file to the output.
     */
    protected void renameOutput() throws IOException
    {
        Files.move(m_tempOutput.toPath(), m_output.toPath(), StandardCopyOption.REPLACE_EXISTING);
        m_tempOutput = null;
    }

    /**
     * Releases the stream and removes a temporary file left by a failed run.
     */
    public void close()
    {
        if (m_stream != null)
        {
            try
            {
                m_stream.close();
            }
            catch (IOException e)
            {
                // the output is discarded below
            }
        }
        if (m_tempOutput != null)
        {
            m_tempOutput.delete();
            m_tempOutput = null;
        }
    }

    @Override
    public void setPrivateKey(PrivateKey key)
    {
        getStream().setPrivateKey(key);
    }

    @Override
    public void setSignerCertificate(Certificate cert) throws CertificateException
    {
        getStream().setSignerCertificate(cert);
    }

    @Override
    public void setCertificateChain(Certificate[] certchain) throws CertificateException
    {
        getStream().setCertificateChain(certchain);
    }

    @Override
    public void setAlsoIncludeOldStyleTimestamp()
    {
        getStream().setAlsoIncludeOldStyleTimestamp();
    }

    @Override
    public void setTimestampURL(String url)
    {
        getStream().setTimestampURL(url);
    }

    public void setValidate(boolean validate)
    {
        m_validate = validate;
    }

    public void setValidateExtensions(boolean validate)
    {
        m_validateExtensions = validate;
    }

    public boolean validateExtensions()
    {
        return m_validateExtensions;
    }

    public void setMigrationSigner(AIRMigrationSigner signer)
    {
        m_migrationSigner = signer;
    }

    /**
     * @return the source files keyed by archive path, in path order
     */
    public SortedMap<String, File> getSources()
    {
        return m_sources;
    }

    public void addSourceWithPath(File f, String archivePath)
    {
        if (!f.exists())
        {
            throw new IllegalArgumentException("File " + f.getPath() + " does not exist");
        }
        m_sources.put(archivePath, f);
    }

    /**
     * Adds a file, or a folder's files recursively, at its path relative to rootDir.
     */
    public void addSourceFileOrDir(File f, File rootDir)
    {
        walk(f, rootDir, this::addSourceWithPath);
    }

    /**
     * Resolves a relative f against rootDir and hands each file under it to add, with its
     * archive path: its path relative to rootDir, or its name when it lies outside rootDir.
     */
    protected static void walk(File f, File rootDir, BiConsumer<File, String> add)
    {
        File file = f.isAbsolute() ? f : new File(rootDir, f.getPath());
        if (!file.exists())
        {
            throw new IllegalArgumentException("File " + file.getPath() + " does not exist");
        }
        Path root = rootDir.toPath().toAbsolutePath().normalize();
        Path path = file.toPath().toAbsolutePath().normalize();
        String archivePath = path.startsWith(root) ? root.relativize(path).toString() : file.getName();
        walk(file, archivePath.replace(File.separatorChar, '/'), add);
    }

    private static void walk(File file, String archivePath, BiConsumer<File, String> add)
    {
        File[] children = file.listFiles();
        if (children == null)
        {
            add.accept(file, archivePath);
            return;
        }
        for (File child : children)
        {
            walk(child, archivePath.isEmpty() ? child.getName() : archivePath + "/" + child.getName(), add);
        }
    }

    protected boolean m_sign = true;
    protected boolean m_validate = true;
    protected AIRMigrationSigner m_migrationSigner;
    private boolean m_validateExtensions = true;
    private final String m_subtype;
    private final SortedMap<String, File> m_sources = new TreeMap<String, File>();
    private ADTOutputStream m_stream;
    private File m_output;
    private File m_tempOutput;
}
