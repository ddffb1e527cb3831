package com.adobe.air.ipa;

import com.adobe.air.SDKDamagedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The compiler of every non-interpreter iOS build: it takes the ABC code out of the SWFs, compiles
 * it with the SDK's compile-abc and links the objects with the AOT runtime libraries.
 */
public class HMAOTCompiler extends AOTCompiler
{
    public HMAOTCompiler(AOTCompilerOptions options) throws IOException
    {
        super(options);
        String exeSuffix = System.getProperty("os.name").contains("Windows") ? ".exe" : "";
        m_tools.put("compile-abc", m_opts.airIosSdkRoot + "/bin/compile-abc/compile-abc"
                + (m_opts.iosArch == 64 ? "-64" : "") + exeSuffix);
        String lib = m_opts.airIosSdkRoot + LIB_DIR;
        m_tools.put("libruntimeaot", lib + m_opts.supportedProfile + "/libRuntimeAOT." + m_opts.target + ".a");
        m_tools.put("libdebugger1", lib + "/lib" + (m_opts.debugger ? "" : "No") + "Debugger1." + m_opts.target + ".a");
        m_tools.put("libdebugger2", lib + "/lib" + (m_opts.debugger ? "" : "No") + "Debugger2." + m_opts.target + ".a");
    }

    @Override
    protected void executeTargetSpecificSteps()
            throws IOException, ProcessError, InterruptedException, SDKDamagedException
    {
        validateIosSDK();
        convertSwfsToAbc();
        reportProgress("convertSwfsToAbc");
        compileAbc();
        reportProgress("compileAbc");
    }

    /**
     * Runs compile-abc on the application's, the shell's and the extensions' ABC code, which
     * writes &lt;base&gt;.o, and on the extensions' exported symbols, which writes the map of
     * extensionglue.o.
     */
    private void compileAbc() throws IOException, ProcessError
    {
        ArrayList<String> abcs = new ArrayList<String>();
        for (File f : m_abcFiles)
            abcs.add(f.getPath());
        if (m_opts.shellAbcs != null)
        {
            for (File f : m_opts.shellAbcs)
                abcs.add(f.getAbsolutePath());
        }
        ArrayList<String> args = createArgs(m_tools.get("compile-abc"), "-mtriple=" + getTriple(), "-emit-ane-map");
        // As for the interpreter: bitcode is embedded when asked for, and by default only on tvOS.
        if (IPAUtils.getEmbedBitcode().equals("yes")
                && (m_opts.platform.equals("tvOS") || !IPAUtils.getEmbedBitcodeNotPresent()))
            appendArgs(args, "-embed-bitcode");
        if (m_opts.verbosity > 2)
            appendArgs(args, "-save-ll");
        if (m_opts.extensionsMap != null)
        {
            for (ExtensionData ext : m_opts.extensionsMap.values())
            {
                for (File f : ext.abcs)
                    abcs.add(f.getAbsolutePath());
                for (String symbol : ext.exportedSymbols)
                    appendArgs(args, "-ane-symbol=" + (m_opts.hideAneSymbols ? ext.id + "_" : "") + symbol);
            }
        }
        if (!abcs.isEmpty())
        {
            appendArgs(args, "-o", m_baseName + ".o");
            args.addAll(abcs);
        }
        launchProcess(args, "compile-abc", "Unable to compile abc", true);
        m_macOFiles.add(getNewTempFile("extensionglue.o"));
        if (!abcs.isEmpty())
            m_macOFiles.add(getNewTempFile(m_baseName + ".o"));
    }

    /** The target of compile-abc: the slice's architecture and platform. */
    private String getTriple()
    {
        boolean device = m_targetArch.equals("arm");
        if (m_opts.platform.equals("tvOS"))
            return (device ? "arm64" : "x86_64") + "-apple-tvos" + m_opts.minTVOSVersion;
        return device ? (m_opts.iosArch == 64 ? "arm64-apple-ios" : "armv7-apple-ios") : "i386-apple-darwin10";
    }

    @Override
    protected void appendObjectFiles(ArrayList<String> oFileList)
    {
        for (File f : m_macOFiles)
            oFileList.add(f.getName());
    }

    /** The AOT runtime, then the two debugger libraries or the two without the debugger. */
    @Override
    protected void appendRuntimeLibToCommand(ArrayList<String> args)
    {
        args.add(m_tools.get("libruntimeaot"));
        if (m_targetRuntime.equals("air"))
            appendArgs(args, m_tools.get("libdebugger1"), m_tools.get("libdebugger2"));
    }

    /** convertSwfsToAbc, compileAbc, link and (unless noStrip) strip. */
    @Override
    protected int getTotalStepCount()
    {
        return m_opts.noStrip ? 3 : 4;
    }
}
