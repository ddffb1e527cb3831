package com.adobe.air.ipa;

import com.adobe.air.InvalidInputException;
import com.adobe.air.Listener;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.tukaani.xz.LZMAInputStream;

/**
 * Base of the iOS ahead-of-time compilers. A subclass turns the application's code into object
 * files (executeTargetSpecificSteps); the base then links them with the runtime libraries into
 * one Mach-O executable for m_opts.iosArch and strips it unless noStrip.
 *
 * Each instance works in its own temp folder, since two of them run at once (32 and 64 bit);
 * the folder is stored back in the options, so child JVMs given the options reuse it.
 */
public abstract class AOTCompiler
{
    /** SWF tags holding ABC code: DoABC (flags, name, code) and the older DoABCDefine (code). */
    private static final int TAG_DO_ABC = 82;
    private static final int TAG_DO_ABC_DEFINE = 72;

    /** Library folder under airIosSdkRoot; starts with '/' and has no trailing '/'. */
    protected static final String LIB_DIR = "/lib";

    protected AOTCompilerOptions m_opts;
    protected boolean m_verbose;
    /** "arm" for devices, "x86" for the simulator: the target up to its first '-'. */
    protected String m_targetArch;
    /** "air" or "shell": the target after its last '-'. */
    protected String m_targetRuntime;
    protected File m_tempFolder;
    protected String m_baseName;
    protected Map<String, String> m_tools = new HashMap<String, String>();
    protected File m_abcDir;
    protected Collection<File> m_abcFiles = new ArrayList<File>();
    protected List<File> m_macOFiles = new ArrayList<File>();
    /** The linked executable; set by link(). */
    private File m_executable;

    private Listener m_listener;
    private int m_stepsDone = 0;
    private final long m_startTime = System.currentTimeMillis();

    protected AOTCompiler(AOTCompilerOptions options) throws IOException
    {
        m_opts = options;
        m_verbose = options.verbosity > 0;
        String target = options.target;
        m_targetArch = target.substring(0, target.indexOf('-') < 0 ? target.length() : target.indexOf('-'));
        m_targetRuntime = target.substring(target.lastIndexOf('-') + 1);
        if (options.tempFolder == null)
            options.tempFolder = Files.createTempDirectory("aot").toFile();
        m_tempFolder = options.tempFolder;
        m_baseName = options.filename != null ? options.filename : "shell";

        String lib = options.airIosSdkRoot + LIB_DIR;
        m_tools.put("builtin", lib + "/builtin.abc");
        m_tools.put("toplevel", lib + "/toplevel.abc");
        m_tools.put("avmglue", lib + "/avmglue.abc");
        m_tools.put("as", options.airIosSdkRoot + "/bin/as/as");
    }

    /** Turns the application's code into object files, added to m_macOFiles. */
    protected abstract void executeTargetSpecificSteps()
            throws IOException, ProcessError, InterruptedException, SDKDamagedException;

    /** Adds the object files to link, as names relative to m_tempFolder. */
    protected abstract void appendObjectFiles(ArrayList<String> oFileList);

    /** Adds the runtime libraries to the link command. */
    protected abstract void appendRuntimeLibToCommand(ArrayList<String> args);

    /** The number of progress steps: the subclass's own plus link and (unless noStrip) strip. */
    protected abstract int getTotalStepCount();

    public void setListener(Listener listener)
    {
        m_listener = listener;
    }

    /**
     * Compiles, links and (unless noStrip) strips; getExecutable() then gives the result.
     */
    public void generateMachineBinaries()
            throws IOException, ProcessError, InterruptedException, SDKDamagedException
    {
        executeTargetSpecificSteps();
        link();
        reportProgress("link");
        if (!m_opts.noStrip)
        {
            strip();
            reportProgress("strip");
        }
    }

    public File getExecutable()
    {
        return m_executable;
    }

    /**
     * Links the object files and runtime libraries into m_executable with the SDK's ld64. The
     * slice is armv7 or arm64 (iosArch) on iOS devices, arm64 on tvOS, i386 or x86_64 on their
     * simulators. The file name ends in "-32" or "-64", a 3-character suffix compileShellApp
     * drops for the universal file.
     */
    protected void link() throws IOException, ProcessError
    {
        boolean tvOS = "tvOS".equals(m_opts.platform);
        boolean device = m_targetArch.equals("arm");
        String arch = device ? (tvOS || m_opts.iosArch == 64 ? "arm64" : "armv7") : (tvOS ? "x86_64" : "i386");
        String platform = (tvOS ? "tvos" : "ios") + (device ? "" : "-simulator");
        String minVersion = tvOS ? m_opts.minTVOSVersion : m_opts.minIOSVersion;
        m_executable = getNewTempFile(m_baseName + "-" + m_opts.iosArch);

        ArrayList<String> args = createArgs(getTool("ld64"), "-arch", arch,
                "-platform_version", platform, minVersion, minVersion, "-o", m_executable.getPath());
        if (m_opts.platformSdkRoot != null)
            appendArgs(args, "-syslibroot", m_opts.platformSdkRoot);
        appendObjectFiles(args);
        appendRuntimeLibToCommand(args);
        if (m_opts.linkerOptions != null)
            args.addAll(m_opts.linkerOptions);
        launchProcess(args, "ld64", "Unable to link " + arch + " executable", false);
    }

    /** Strips the symbols of m_executable in place with the SDK's strip. */
    protected void strip() throws IOException, ProcessError
    {
        launchProcess(createArgs(getTool("strip"), m_executable.getPath()), "strip", "Unable to strip executable", false);
    }

    /** A tool of the SDK: bin/&lt;name&gt;/&lt;name&gt; under airIosSdkRoot, with ".exe" on Windows. */
    private String getTool(String name)
    {
        String exeSuffix = System.getProperty("os.name").contains("Windows") ? ".exe" : "";
        return m_opts.airIosSdkRoot + "/bin/" + name + "/" + name + exeSuffix;
    }

    /**
     * Checks that the SDK holds what the AOT build needs: the compile-abc tool (m_tools) and
     * the runtime libraries.
     */
    protected void validateIosSDK() throws SDKDamagedException
    {
        ArrayList<String> files = createArgs(m_tools.get("compile-abc"));
        appendRuntimeLibToCommand(files);
        for (String f : files)
        {
            if (!new File(f).isFile())
                throw new SDKDamagedException(f);
        }
    }

    /**
     * Takes the ABC code out of the root SWF (and the secondary SWFs when aotSecondarySwfs) into
     * m_abcFiles, and puts the stripped SWFs in m_opts.strippedSWFs; secondary SWFs that are not
     * compiled go there as they are. The root SWF is filed under its path in the package.
     */
    protected void convertSwfsToAbc() throws IOException, ProcessError
    {
        if (m_opts.rootSwf != null)
            m_opts.strippedSWFs.put(m_opts.rootSwfPath, stripSwf(m_opts.rootSwf));
        if (m_opts.secondarySWFs != null)
        {
            for (Map.Entry<String, File> e : m_opts.secondarySWFs.entrySet())
                m_opts.strippedSWFs.put(e.getKey(), m_opts.aotSecondarySwfs ? stripSwf(e.getValue()) : e.getValue());
        }
        moveAbcsToSubDir();
    }

    /**
     * Writes the ABC code of a SWF (its DoABC tags) to files added to m_abcFiles, and returns the
     * SWF without those tags, in the temp folder. Uncompressed (FWS), zlib-compressed (CWS) and
     * LZMA-compressed (ZWS) SWFs are read; the result is compressed with zlib when compressSWF.
     */
    private File stripSwf(File swf) throws IOException
    {
        byte[] data = Files.readAllBytes(swf.toPath());
        String signature = new String(data, 0, Math.min(3, data.length), StandardCharsets.ISO_8859_1);
        // ZWS: the header, the compressed length, the LZMA properties (a byte and the dictionary size), the data.
        int bodyStart = signature.equals("ZWS") ? 17 : 8;
        if (data.length <= bodyStart || !(signature.equals("FWS") || signature.equals("CWS") || signature.equals("ZWS")))
            throw new InvalidInputException(swf.getPath() + " is not a valid SWF file");
        if (!signature.equals("FWS"))
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(data, 0, 8);
            InputStream in = new ByteArrayInputStream(data, bodyStart, data.length - bodyStart);
            if (signature.equals("CWS"))
            {
                in = new InflaterInputStream(in);
            }
            else
            {
                // The uncompressed length counts the 8 bytes of the header; the data may or may
                // not end in an end marker.
                ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                LZMAInputStream lzma = new LZMAInputStream(in, header.getInt(4) - 8, data[12], header.getInt(13));
                lzma.enableRelaxedEndCondition();
                in = lzma;
            }
            in.transferTo(body);
            data = body.toByteArray();
        }

        // The frame size rectangle (5 bits of field size, then 4 fields), frame rate and count.
        int pos = 8 + (5 + 4 * ((data[8] & 0xff) >> 3) + 7) / 8 + 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 8, pos - 8);
        while (pos + 2 <= data.length)
        {
            int header = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
            int code = header >> 6;
            int length = header & 0x3f;
            int start = pos + 2;
            if (length == 0x3f)
            {
                length = ByteBuffer.wrap(data, start, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                start += 4;
            }
            if (start + length > data.length)
                throw new InvalidInputException(swf.getPath() + " is not a valid SWF file");
            if (code == TAG_DO_ABC || code == TAG_DO_ABC_DEFINE)
            {
                int abc = start;
                if (code == TAG_DO_ABC)
                {
                    // flags, then the name up to its 0 byte
                    abc += 4;
                    while (data[abc] != 0)
                        abc++;
                    abc++;
                }
                File abcFile = getNewTempFile("abc" + m_abcFiles.size() + ".abc");
                Files.write(abcFile.toPath(), Arrays.copyOfRange(data, abc, start + length));
                m_abcFiles.add(abcFile);
            }
            else
            {
                out.write(data, pos, start + length - pos);
            }
            pos = start + length;
            if (code == 0)
                break;
        }

        byte[] body = out.toByteArray();
        ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        header.put((m_opts.compressSWF ? "CWS" : "FWS").getBytes(StandardCharsets.ISO_8859_1)).put(data[3])
                .putInt(8 + body.length);
        File stripped = getNewTempFile("stripped" + m_opts.strippedSWFs.size() + ".swf");
        try (OutputStream f = new FileOutputStream(stripped))
        {
            f.write(header.array());
            if (m_opts.compressSWF)
            {
                DeflaterOutputStream z = new DeflaterOutputStream(f);
                z.write(body);
                z.finish();
            }
            else
            {
                f.write(body);
            }
        }
        return stripped;
    }

    /** A file of that name in the temp folder (the name is kept, so other processes find it). */
    protected File getNewTempFile(String name)
    {
        return new File(m_tempFolder, name);
    }

    protected static ArrayList<String> createArgs(String... args)
    {
        return new ArrayList<String>(Arrays.asList(args));
    }

    protected static void appendArgs(List<String> list, String... args)
    {
        list.addAll(Arrays.asList(args));
    }

    /** Serializes o into f and gives f's path, for a child JVM's command line. */
    protected String writeObject(Object o, File f) throws IOException
    {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
        try
        {
            out.writeObject(o);
        }
        finally
        {
            out.close();
        }
        return f.getPath();
    }

    /**
     * Runs args[0] (a main class of this jar) with args[1..] in a new JVM with the given heap and
     * stack sizes. timeoutFactor multiplies the timeout of the options, if one is set.
     */
    protected void invokeADT(int minHeapMB, long maxHeapMB, double timeoutFactor, String stackSize,
            String[] args) throws IOException, ProcessError
    {
        ArrayList<String> cmd = createArgs(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Xms" + minHeapMB + "m", "-Xmx" + maxHeapMB + "m");
        if (stackSize != null)
            cmd.add("-Xss" + stackSize);
        appendArgs(cmd, "-cp", Utils.getJarFile().getPath());
        appendArgs(cmd, args);
        runTool(cmd, timeoutFactor, args[0] + " failed", true);
    }

    /**
     * Runs a tool in the temp folder. Its output is shown when showOutput or verbose, and
     * always when it fails; a non-zero exit is a ProcessError(errorMsg).
     */
    protected void launchProcess(List<String> cmd, String toolName, String errorMsg, boolean showOutput)
            throws IOException, ProcessError
    {
        if (m_verbose)
            System.out.println("# " + toolName + ": " + String.join(" ", cmd));
        runTool(cmd, 1.0, errorMsg, showOutput);
    }

    private void runTool(List<String> cmd, double timeoutFactor, String errorMsg, boolean showOutput)
            throws IOException, ProcessError
    {
        File log = File.createTempFile("tool", ".log", m_tempFolder);
        try
        {
            Process p = new ProcessBuilder(cmd).directory(m_tempFolder)
                    .redirectErrorStream(true).redirectOutput(log).start();
            boolean done = true;
            if (m_opts.timeoutSeconds > 0)
                done = p.waitFor((long) (m_opts.timeoutSeconds * timeoutFactor), TimeUnit.SECONDS);
            else
                p.waitFor();
            if (!done)
                p.destroyForcibly();
            boolean failed = !done || p.exitValue() != 0;
            if (showOutput || m_verbose || failed)
            {
                System.out.write(Files.readAllBytes(log.toPath()));
                System.out.flush();
            }
            if (failed)
                throw new ProcessError(done ? errorMsg : errorMsg + " (timed out)");
        }
        catch (InterruptedException e)
        {
            throw new IOException(errorMsg + " (interrupted)");
        }
        finally
        {
            log.delete();
        }
    }

    /** Moves the ABC files into their own subfolder of the temp folder, m_abcDir. */
    protected void moveAbcsToSubDir() throws IOException
    {
        m_abcDir = new File(m_tempFolder, "abcs");
        if (!m_abcDir.isDirectory() && !m_abcDir.mkdirs())
            throw new IOException("Unable to create " + m_abcDir);
        List<File> moved = new ArrayList<File>();
        for (File f : m_abcFiles)
        {
            File dest = new File(m_abcDir, f.getName());
            Files.move(f.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            moved.add(dest);
        }
        m_abcFiles = moved;
    }

    /** Counts one finished step and tells the listener. */
    protected void reportProgress(String stepName)
    {
        m_stepsDone++;
        if (m_verbose)
            System.out.println("# " + stepName + " done (" + m_stepsDone + "/" + getTotalStepCount() + ")");
        if (m_listener != null)
            m_listener.progress(m_stepsDone, getTotalStepCount());
    }

    /** With logPerf, prints the label and the milliseconds since this compiler was made. */
    protected void LogTiming(String label)
    {
        LogPerfMsg(label + " " + (System.currentTimeMillis() - m_startTime) + "ms");
    }

    protected void LogPerfMsg(String msg)
    {
        if (m_opts.logPerf)
            System.out.println("[perf] " + msg);
    }
}
