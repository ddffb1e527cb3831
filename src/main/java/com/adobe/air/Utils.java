package com.adobe.air;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.text.Normalizer;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File, process and path helpers shared by the packagers and device operations.
 */
public class Utils
{
    private static boolean isWindows()
    {
        return System.getProperty("os.name").startsWith("Win");
    }

    /**
     * Reads and discards a child's stdout and stderr until both end, so that waitFor cannot block
     * on a full pipe.
     */
    public static void consumeOutput(Process p) throws IOException
    {
        new com.adobe.ucf.Utils.OutputEater(p.getErrorStream(), OutputStream.nullOutputStream()).start();
        p.getInputStream().transferTo(OutputStream.nullOutputStream());
    }

    /** The jar (or class folder) this class was loaded from. */
    public static File getJarFile() throws IOException
    {
        CodeSource source = Utils.class.getProtectionDomain().getCodeSource();
        if (source == null)
            throw new IOException("cannot locate the tool's jar");
        try
        {
            return new File(source.getLocation().toURI());
        }
        catch (URISyntaxException e)
        {
            throw new IOException("cannot locate the tool's jar: " + e.getMessage());
        }
    }

    /** The SDK's lib folder: the folder of the running jar. Its parent is the SDK root. */
    public static File getSDKLibDir() throws IOException
    {
        return getJarFile().getAbsoluteFile().getParentFile();
    }

    /**
     * Starts a command (no shell) with piped stdin, stdout and stderr.
     *
     * @param workingDir the child's working folder; null for the current one
     */
    public static Process execSafely(File workingDir, List<String> command) throws IOException
    {
        return execSafely(workingDir, command, true, null);
    }

    /**
     * Starts a command (no shell) with piped stdin, stdout and stderr.
     *
     * @param workingDir the child's working folder; null for the current one
     * @param inheritEnvironment true to start from this process's environment, false from an empty
     *            one
     * @param env variables to set for the child, or null
     */
    public static Process execSafely(File workingDir, List<String> command, boolean inheritEnvironment,
            Map<String, String> env) throws IOException
    {
        ProcessBuilder pb = new ProcessBuilder(command).directory(workingDir);
        if (!inheritEnvironment)
            pb.environment().clear();
        if (env != null)
            pb.environment().putAll(env);
        return pb.start();
    }

    /**
     * Runs a command (no shell, stdin closed) to its end.
     *
     * @param out receives what it prints on stdout
     * @param err receives what it prints on stderr; it may be out
     * @return its exit status
     */
    public static int run(List<String> command, OutputStream out, OutputStream err) throws IOException
    {
        Process p = execSafely(null, command);
        p.getOutputStream().close();
        Thread errEater = new com.adobe.ucf.Utils.OutputEater(p.getErrorStream(), err);
        errEater.start();
        p.getInputStream().transferTo(out);
        try
        {
            errEater.join();
            return p.waitFor();
        }
        catch (InterruptedException e)
        {
            throw new InterruptedIOException("interrupted while running " + command.get(0));
        }
    }

    /**
     * The output file for name: ext (given with or without its dot) is added when name does not
     * already end with it. An empty ext leaves name as it is.
     */
    public static File getFileWithExtension(String name, String ext)
    {
        if (ext.length() > 0 && !ext.startsWith("."))
            ext = "." + ext;
        if (ext.length() > 0 && !name.toLowerCase().endsWith(ext.toLowerCase()))
            name = name + ext;
        return new File(name);
    }

    /** The text of a package's mimetype entry, or null when f is not a package that has one. */
    public static String getMimetype(File f)
    {
        try (ZipFile zip = new ZipFile(f))
        {
            ZipEntry entry = zip.getEntry("mimetype");
            if (entry == null)
                return null;
            try (InputStream in = zip.getInputStream(entry))
            {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    /** A new, empty temporary folder. */
    public static File createTempDirectory() throws IOException
    {
        return Files.createTempDirectory("adt").toFile();
    }

    /** Deletes a file, or a folder with everything in it. Symbolic links are removed, not followed. */
    public static void deleteAll(File f)
    {
        if (f == null)
            return;
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath()))
        {
            File[] children = f.listFiles();
            if (children != null)
            {
                for (File child : children)
                    deleteAll(child);
            }
        }
        f.delete();
    }

    /**
     * Puts a package path in the one Unicode form packages use (NFC; Mac file names come in NFD)
     * and drops any leading separator.
     */
    public static String performPlatformUnicodePathNormalization(String path)
    {
        String normalized = Normalizer.normalize(path, Normalizer.Form.NFC);
        while (normalized.startsWith("/") || normalized.startsWith(File.separator))
            normalized = normalized.substring(1);
        return normalized;
    }

    /** The version byte of a SWF header (uncompressed, zlib or LZMA). */
    public static int getSWFVersion(File swf) throws InvalidInputException
    {
        byte[] header = new byte[4];
        int n = 0;
        try (InputStream in = new FileInputStream(swf))
        {
            n = in.readNBytes(header, 0, 4);
        }
        catch (IOException e)
        {
            throw new InvalidInputException("cannot read " + swf.getPath() + ": " + e.getMessage());
        }
        String signature = new String(header, 0, Math.min(n, 3), StandardCharsets.ISO_8859_1);
        if (n < 4 || !(signature.equals("FWS") || signature.equals("CWS") || signature.equals("ZWS")))
            throw new InvalidInputException(swf.getPath() + " is not a SWF file");
        return header[3] & 0xff;
    }

    public static String stringJoin(String[] parts, String separator)
    {
        return String.join(separator, parts);
    }

    /** Copies the rest of a stream into a file, replacing it. The stream is left open. */
    public static void writeOut(InputStream in, File f) throws IOException
    {
        Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Copies a file, replacing the destination. */
    public static void copyTo(File src, File dst) throws IOException
    {
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void copyFileUsingStream(File src, File dst) throws IOException
    {
        copyTo(src, dst);
    }

    /**
     * A path ready to pass as one argument: wrapped in double quotes on Windows when it holds a
     * space, unchanged elsewhere (commands run without a shell there).
     */
    public static String quote(String path)
    {
        if (isWindows() && path.indexOf(' ') >= 0)
            return "\"" + path + "\"";
        return path;
    }
}
