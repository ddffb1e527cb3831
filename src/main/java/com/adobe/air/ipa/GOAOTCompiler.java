/*
 * Compiles ABC bytecode ahead of time into native object files through LLVM. The ABCs become one
 * bitcode module, which is linked with runtime bitcode archives and optimized, then optionally
 * split into ranges of functions; each piece is lowered to assembly and assembled into an object
 * that goes into m_macOFiles for the final link. Each heavy stage can run in a child JVM through
 * invokeADT, and stages hand work to one another through temp files named from m_baseName (".bc",
 * "-all.bc", "_size.txt", "-split-N.bc"), so a later stage rereads what an earlier one wrote.
 * executeTargetSpecificSteps fixes the stage order; in interpreter mode only extension glue is
 * built, by the external compile-abc tool. Split modules are compiled on a fixed thread pool, and
 * a failure from those threads is kept in a volatile field and rethrown once the pool drains.
 */
package com.adobe.air.ipa;

import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import llvm.Function;
import llvm.FunctionPassManager;
import llvm.Function_vector;
import llvm.GlobalValue;
import llvm.GlobalValue_vector;
import llvm.GlobalVariable;
import llvm.GlobalVariable_vector;
import llvm.JNIStringRef;
import llvm.LLVM;
import llvm.LLVMContext;
import llvm.Level;
import llvm.Linker;
import llvm.MemoryBuffer;
import llvm.Model;
import llvm.Module;
import llvm.Pass;
import llvm.PassManager;
import llvm.Target;
import llvm.TargetData;
import llvm.TargetMachine;
import llvm.TargetRegistry;
import llvm.Twine;
import llvm.formatted_raw_ostream;
import llvm.raw_fd_ostream;

/**
 * Registers in the inherited m_tools map the SDK paths this pipeline needs, keyed by name, and
 * overrides the hooks that supply object files, runtime libraries and the step count to the shared
 * build flow.
 */
public class GOAOTCompiler extends AOTCompiler
{
    /**
     * True when a plain ".a" libavmplus exists in the SDK lib dir; libavmplus and libmmgc are then
     * native archives passed to the final link instead of bitcode linked into the module.
     */
    private boolean m_debugSDK = false;
    /**
     * Count of stub bitcode archives registered as libaot0..libaotN-1 and linked one by one; the
     * file index is printed with "%02d", so 10 gives libAOTCompiler00 through libAOTCompiler09.
     */
    private int m_numstublibs = 10;
    private Module m_module = null;
    private LLVMContext m_ctx = null;
    private int m_apiVersion = 66;
    /**
     * m_numFuncs and m_moduleSplitLimit are set by splitBitcode; compileAllBitcode's split path
     * reuses them to size its pool, so it depends on splitBitcode running first in the same
     * object.
     */
    private int m_numFuncs = 0;
    private int m_moduleSplitLimit = 0;
    /**
     * Written from pool threads and read by the thread that waits on the pool; volatile makes the
     * write visible there, and a later failure overwrites an earlier one, so only one is rethrown.
     */
    private volatile Exception m_compileFailure = null;
    /**
     * Buffer size handed to LLVM.WriteModuleToFile: 256 * 1024 = 262144 bytes.
     */
    private static final int WRITE_MODULE_BUFFER_SIZE = 256 * 1024;
    /**
     * Upper bound on the default pool size from computePoolSize; an explicit poolSize option is
     * not capped by it.
     */
    private static final int MAX_POOL_SIZE = 12;
    /**
     * Clamp range for a computed split size; a positive moduleSplitLimit option bypasses both
     * bounds.
     */
    private static final int MODULE_SPLIT_LIMIT_MAX = 10000;
    private static final int MODULE_SPLIT_LIMIT_MIN = 4000;
    /**
     * Name given to the symbol-to-function-pointer map that generateExtensionsGlue asks the
     * emitter to build.
     */
    private static final String MAP_FUNC_POINTER = "g_com_adobe_air_fre_fmap";


    /**
     * Only stores paths; nothing is checked for existence here except the libavmplus ".a" probe
     * that decides m_debugSDK.
     */
    public GOAOTCompiler(AOTCompilerOptions options) throws IOException
    {
        super(options);
        m_debugSDK = new File(m_opts.airIosSdkRoot + LIB_DIR + "/libavmplus." + m_opts.target + ".a").exists();

        m_tools.put("bitcode.api", m_opts.airIosSdkRoot + LIB_DIR + "/bitcode.api." + m_opts.target + ".txt");
        m_tools.put("aotcompiler", m_opts.airIosSdkRoot + LIB_DIR + m_opts.supportedProfile + "/AOTCompiler." + m_opts.target + ".bc");
        for (int i = 0; i < m_numstublibs; i++)
        {
            // Each stub archive gets its own key, e.g. i = 3 gives key "libaot3" for a file named
            // libAOTCompiler03.<target>.bc.a.
            m_tools.put("libaot" + i, m_opts.airIosSdkRoot + LIB_DIR + "/libAOTCompiler" + String.format("%02d", i) + "." + m_opts.target + ".bc.a");
        }

        // The suffix follows m_debugSDK: ".a" for native archives in the debug SDK, ".bc.a" for
        // bitcode archives that linkBitcodeFiles links into the module.
        m_tools.put("libavmplus", m_opts.airIosSdkRoot + LIB_DIR + m_opts.supportedProfile + "/libavmplus." + m_opts.target + (m_debugSDK ? ".a" : ".bc.a"));
        m_tools.put("libmmgc", m_opts.airIosSdkRoot + LIB_DIR + "/libMMgc." + m_opts.target + (m_debugSDK ? ".a" : ".bc.a"));

        // These runtime and debugger libraries are only registered for this runtime target, and
        // appendRuntimeLibToCommand only looks them up under the same check.
        if (m_targetRuntime.equals("air"))
        {
            m_tools.put("libruntimeaot", m_opts.airIosSdkRoot + LIB_DIR + m_opts.supportedProfile + "/libRuntimeAOT." + m_opts.target + ".a");
            m_tools.put("libdebugger1", m_opts.airIosSdkRoot + LIB_DIR + "/libDebugger1." + m_opts.target + ".a");
            m_tools.put("libnodebugger1", m_opts.airIosSdkRoot + LIB_DIR + "/libNoDebugger1." + m_opts.target + ".a");
            m_tools.put("libdebugger2", m_opts.airIosSdkRoot + LIB_DIR + "/libDebugger2." + m_opts.target + ".a");
            m_tools.put("libnodebugger2", m_opts.airIosSdkRoot + LIB_DIR + "/libNoDebugger2." + m_opts.target + ".a");
        }

        if (m_opts.interpreter)
        {
            // Only interpreter builds register this library; appendRuntimeLibToCommand then links
            // it in place of the AOT runtime libraries.
            m_tools.put("interpreter", m_opts.airIosSdkRoot + LIB_DIR + m_opts.supportedProfile + "/libRuntimeInterpreter." + m_opts.target + ".a");
        }
    }

    /**
     * Gathers every extension's exported symbols and has the emitter build a module that maps
     * symbol names to function pointers, then compiles that module to an object through
     * compileModule and queues it for linking. With hideAneSymbols each name is prefixed by the
     * extension id and an underscore, e.g. id "ext" and symbol "init" give "ext_init"; without it
     * the symbol is used as is.
     */
    private void generateExtensionsGlue() throws IOException, ProcessError
    {
        Module module = null;

        ArrayList<String> exportedSymbols = new ArrayList<String>();

        if (m_opts.extensionsMap != null)
        {
            for (ExtensionData extData : m_opts.extensionsMap.values())
            {
                assert(extData.id != null && extData.exportedSymbols != null);
                String symbolPrefix = m_opts.hideAneSymbols ? extData.id + "_" : "";
                for (String symbol : extData.exportedSymbols)
                    exportedSymbols.add(symbolPrefix + symbol);
            }
        }

        if (exportedSymbols != null)
        {
            if (m_verbose) System.out.println("# Generating extensions glue...");
            // The boolean tells the emitter whether the target is ARM, the same test used for
            // calling convention in convertAbcToLlvmBitcodeImpl.
            module = adobe.abc.LLVMEmitter.generateSymbolToFunctionPtrMap(MAP_FUNC_POINTER,
                                                                          m_targetArch.equals("arm"), exportedSymbols);

            if (module == null)
                throw new IOException("Failed to generate extensions glue");

            File asmFile = getNewTempFile("extensionglue.asm");
            File macOFile = getNewTempFile("extensionglue.o");
            // -1 is passed as moduleCount, which compileModule uses only to label its timing
            // entries.
            compileModule(module, asmFile, macOFile, -1);
            m_macOFiles.add(macOFile);
        }
    }

    protected void dumpBitcode(String name) throws IOException
    {
        dumpBitcode(name, m_module);
    }

    /**
     * Diagnostic only: below verbosity 4 it does nothing, so pipeline hand-off files must go
     * through writeBitcode instead.
     */
    protected void dumpBitcode(String name, Module m) throws IOException
    {
        if (m_opts.verbosity > 3)
        {
            System.out.println("# Verifying bitcode...");
            LLVM.verifyModule(m);

            writeBitcode(name, m);
        }
    }

    /**
     * Writes unconditionally, unlike dumpBitcode, and is how stages pass modules on; the file name
     * comes from getNewTempFile with the given name.
     */
    protected File writeBitcode(String name, Module m) throws IOException
    {
        File generatedBitcode = getNewTempFile(name);

        if (m_opts.verbosity > 0) System.out.println("# Writing bitcode: " + generatedBitcode.getCanonicalPath());
        LLVM.WriteModuleToFile(generatedBitcode.getCanonicalPath(), m, WRITE_MODULE_BUFFER_SIZE);

        return generatedBitcode;
    }

    /**
     * Parses a bitcode file into the given context; a null result from the parser becomes an
     * IOException naming the file, so callers never get a null module back.
     */
    protected static Module readBitcode(File f, LLVMContext ctx) throws IOException
    {
        MemoryBuffer buff = null;
        Module m = null;

        try
        {
            buff = MemoryBuffer.getFile(new JNIStringRef(f.getCanonicalPath()));
            assert buff != null;
            m = LLVM.ParseBitcodeFile(buff, ctx);
            buff.delete();
        }
        finally
        {
            if (buff != null)
            {
                buff.delete();
            }
        }
        if (m == null)
        {
            throw new IOException("unable to read bitcode " + f.getCanonicalPath());
        }

        return m;
    }

    /**
     * Runs BitcodeGenerator in a child JVM, passing the serialized options and the ABC directory.
     * The child heap is this JVM's max memory in MiB with a floor of 1024, e.g. a 512 MiB maximum
     * gives 1024 and a 4096 MiB maximum gives 4096.
     */
    protected void convertAbcToLlvmBitcode() throws IOException, ProcessError
    {
        moveAbcsToSubDir();

        File serFile = getNewTempFile("BitcodeGenerator_opts.ser");
        ArrayList<String> args = createArgs("com.adobe.air.ipa.BitcodeGenerator",
                                            writeObject(m_opts, serFile), m_abcDir.getPath());

        long xmx = Runtime.getRuntime().maxMemory();
        xmx = xmx / (1024 * 1024);

        if (xmx < 1024) xmx = 1024;

        invokeADT(256, xmx, 3.0, m_opts.stackSize, args.toArray(new String[] {}));
        // The options file is removed only after the child returns; if invokeADT throws, it stays
        // in the temp folder.
        serFile.delete();
    }

    /**
     * Builds the emitter options from m_opts, lists builtin ABCs and app ABCs, generates the whole
     * program as one LLVM module, keeps it and its context in m_module and m_ctx, and writes
     * <base>.bc for linkAndOptimizeBitcodeImpl to read if it runs in another process.
     */
    protected void convertAbcToLlvmBitcodeImpl() throws IOException, ProcessError
    {
        LogTiming("convertAbcToLlvmBitcodeImpl_Start");

        System.gc();

        adobe.abc.LLVMEmitter.loadJNI();

        if (m_verbose) System.out.println("# Generating bitcode...");

        adobe.abc.LLVMEmitterOptions opts = new adobe.abc.LLVMEmitterOptions();
        opts.useARMCallingConvention = m_targetArch.equals("arm");
        opts.debugger = m_opts.debugger;
        opts.runtimeDebugging = m_opts.debugRuntime;
        opts.debugBuiltins = m_opts.debugBuiltins;
        opts.samplerEnabled = m_opts.samplerEnabled;

        opts.optLevel = m_opts.optLevel;
        opts.disableLazyEval = false;
        opts.apiVersion = m_apiVersion;
        opts.runtimeBitcode = new File(m_tools.get("aotcompiler"));
        opts.logPerf = m_opts.logPerf;

        opts.builtInABCs.add(m_tools.get("builtin"));
        // The second builtin ABC depends on the runtime: the "toplevel" tool path for the shell
        // runtime, otherwise the "avmglue" path.
        opts.builtInABCs.add(m_targetRuntime.equals("shell") ? m_tools.get("toplevel") : m_tools.get("avmglue"));

        long abcFileSize = 0;
        for (File abcFile : m_abcFiles)
        {
            opts.appABCs.add(abcFile.getPath());
            // Sizes are summed only when logPerf is set, so the ABCFileSize line logs 0 otherwise.
            if (m_opts.logPerf) abcFileSize += abcFile.length();
        }

        LogPerfMsg("numABCFiles " + m_abcFiles.size());
        LogPerfMsg("ABCFileSize " + abcFileSize);

        // Rebuilds the list so every extension's ABCs come first, in map iteration order, followed
        // by the app ABCs in their original order.
        if (m_opts.extensionsMap != null && m_opts.extensionsMap.size() > 0)
        {
            List<String> abcs = new ArrayList<String>(opts.appABCs);

            opts.appABCs.clear();

            for (ExtensionData extData : m_opts.extensionsMap.values())
            {
                assert(extData.abcs != null);
                for (File abc : extData.abcs)
                    opts.appABCs.add(abc.getAbsolutePath());
            }

            opts.appABCs.addAll(abcs);
        }

        m_module = adobe.abc.LLVMEmitter.generateBitcode(opts, false);
        m_ctx = m_module.getContext();

        // At verbosity 3 and above, records for each function whose name contains "abcOP_" its
        // number of uses and writes "name | uses" lines to <base>.stats.txt; a failed write only
        // prints a message and the build continues.
        if (m_opts.verbosity > 2)
        {
            System.out.println("# Generating stub stats...");

            // A HashMap, so lines in the stats file come out in no fixed order.
            HashMap<String, Integer> stats = new HashMap<String, Integer>();
            Function_vector funcs = LLVM.toVector(m_module.getFunctionList());
            int size = (int) funcs.size();
            for (int i = 0; i < size; i++)
            {
                Function fn = funcs.get(i);
                String fname = fn.getName().data();
                if (fname.indexOf("abcOP_") >= 0) stats.put(fname, (int) fn.getNumUses());
            }
            funcs.delete();

            try
            {
                File file = getNewTempFile(m_baseName + ".stats.txt");
                BufferedWriter writer = new BufferedWriter(new FileWriter(file));

                for (String k : stats.keySet())
                    writer.write(k + " | " + stats.get(k) + "\n");

                writer.flush();
                writer.close();
            }
            catch (IOException e)
            {
                System.out.println("# Generating stub stats... FAILED");
            }
        }

        writeBitcode(m_baseName + ".bc", m_module);
    }

    /**
     * Either runs BitcodeOptimizer in a child JVM, which starts without m_module and reads
     * <base>.bc, or runs linkAndOptimizeBitcodeImpl here on the module already in memory.
     */
    protected void linkAndOptimizeBitcode(boolean outOfProcess) throws IOException, ProcessError
    {
        if (outOfProcess)
        {
            File serFile = getNewTempFile("BitcodeOptimizer_opts.ser");
            ArrayList<String> args = createArgs("com.adobe.air.ipa.BitcodeOptimizer",
                                                writeObject(m_opts, serFile));

            invokeADT(32, 64, 1.0, null, args.toArray(new String[] {}));
            serFile.delete();
        }
        else
        {
            linkAndOptimizeBitcodeImpl();
        }
    }

    /**
     * Links the stub and runtime bitcode into the program module, optimizes it, prepares it for
     * splitting when splitting is enabled, and writes <base>-all.bc, the input that trimming and
     * whole-module compiling both read.
     */
    protected void linkAndOptimizeBitcodeImpl() throws IOException
    {
        LogTiming("linkAndOptimizeBitcodeImpl_Start");

        adobe.abc.LLVMEmitter.loadJNI();

        // A fresh context is created only when none is held, so an in-process run after generation
        // reuses the emitter's context and module.
        if (m_ctx == null) m_ctx = new LLVMContext();

        if (m_module == null)
        {
            m_module = readBitcode(new File(m_tempFolder, m_baseName + ".bc"), m_ctx);
            LogTiming("readbitcode");
        }

        linkBitcodeFiles();
        LogTiming("linkBitcodeFiles");
        optimizeBitcode();
        LogTiming("optimizeBitcode");

        // A negative moduleSplitLimit disables splitting; zero or more enables it, with zero
        // meaning the split size is computed later.
        if (m_opts.moduleSplitLimit >= 0)
        {
            prepareBitcodeForSplitting();
            LogTiming("prepareBitcodeForSplitting");
        }

        writeBitcode(m_baseName + "-all.bc", m_module);
        LogTiming("writeBitcodeAllBitcode");
    }

    /**
     * Links every stub archive into m_module, then libavmplus and libmmgc as bitcode unless the
     * debug SDK supplies them as native archives for the final link. Finally marks each name in
     * constFuncs so the optimizer treats it as not touching memory and will not inline it yet.
     */
    private void linkBitcodeFiles() throws IOException
    {
        if (m_verbose) System.out.println("# Linking bitcode libraries...");

        Linker lnk = new Linker(new JNIStringRef("jni-llvm-ld"), m_module, m_verbose ? 1L : 0L);
        for (int i = 0; i < m_numstublibs; i++)
            lnk.LinkInArchive(m_tools.get("libaot" + i));

        if (!m_debugSDK)
        {
            lnk.LinkInFile(m_tools.get("libavmplus"));
            lnk.LinkInFile(m_tools.get("libmmgc"));
        }

        // The linker hands back the module it built; it must be taken out before lnk.delete() so
        // the module survives, and m_module now refers to it.
        m_module = lnk.releaseModule();
        lnk.delete();

        // Mark the runtime accessors as not touching memory and keep them out of inlining for now
        for (String cfn : constFuncs)
        {
            // A name missing from the module is only printed; the loop goes on with the rest.
            Function f = m_module.getFunction(new JNIStringRef(cfn));
            if (f == null)
                System.out.printf("Failed to find %s%n", cfn);
            else
            {
                // The read-only flag is cleared before the stronger no-memory-access flag is set,
                // so the function carries one consistent memory attribute.
                f.setOnlyReadsMemory(false);
                f.setDoesNotAccessMemory(true);
                f.addFnAttr(LLVM.getNoInline());
            }
        }

        dumpBitcode(m_baseName + "-linked.bc");
    }

    /**
     * Symbol names looked up in the linked module by linkBitcodeFiles and optimizeBitcode; each is
     * changed in both places, and any name absent from the module is reported and skipped.
     */
    private String[] constFuncs = {"_ZNK7avmplus10ScopeChain6vtableEv",
            "_ZNK7avmplus9MethodEnv4coreEv",
            "_ZNK7avmplus6VTable8toplevelEv",
            "_ZNK7avmplus9MethodEnv5scopeEv",
            "_ZNK7avmplus9MethodEnv8toplevelEv",
            "_ZNK7avmplus6VTable2gcEv",
            "_ZNK7avmplus6VTable4coreEv",
            "_ZNK7avmplus10MethodInfo4poolEv",
            "_ZNK7avmplus9MethodEnv6vtableEv",
            "_ZNK4MMgc6GCRoot5GetGCEv",
            "_ZNK7avmplus10PoolObject9getStringEi",
            "_Z12aotGetStringPKN7avmplus9MethodEnvEi",
            "_Z8aotGetGCPKN7avmplus9MethodEnvE",
            "_Z10aotGetPoolPKN7avmplus9MethodEnvE" };

	/**
	 * Runs two module pass pipelines. The first internalizes every symbol not listed in the
	 * bitcode.api file, removes dead globals and code and, when optLevel > 0, first runs the
	 * standard per-function passes over every function and then the standard module passes with an
	 * inliner. The second inlines constFuncs everywhere, after they are switched to always-inline,
	 * and lowers invoke instructions.
	 */
	private void optimizeBitcode() throws IOException
    {
        System.gc();
        
        PassManager pm = new PassManager();
        TargetData td = new TargetData(m_module);
        pm.add(td);
        
        // Only names in the bitcode.api list stay externally visible; everything else becomes
        // internal, which lets the following dead-code passes remove what nothing reaches.
        pm.add(LLVM.createInternalizePass(m_tools.get("bitcode.api")));
        pm.add(LLVM.createGlobalDCEPass());
        pm.add(LLVM.createAggressiveDCEPass());
        
        if (m_opts.optLevel > 0)
        {
            if (m_verbose) System.out.println("# Optimizing functions...");
            
            FunctionPassManager fpm = FunctionPassManager.create(m_module);
            // Each pass manager owns the passes added to it, so the function pass manager gets its
            // own copy of the target data instead of sharing td.
            fpm.add(new TargetData(td));
            LLVM.createStandardFunctionPasses(fpm, m_opts.optLevel);

            int inlineLevel = m_opts.inlineLevel;
            // An inline level of 0 means use a default: 250 when optLevel is above 2, else 200,
            // e.g. optLevel 3 gives 250 and optLevel 2 gives 200; any nonzero option is used
            // unchanged.
            if (inlineLevel == 0) inlineLevel = (m_opts.optLevel > 2) ? 250 : 200;
            if (m_verbose) System.out.println("# inline level " + inlineLevel);

            Pass inliningPass = LLVM.createFunctionInliningPass(inlineLevel);

            // The module passes are only queued on pm here; they run at pm.run below, after the
            // per-function passes have finished with every function.
            LLVM.createStandardModulePasses(pm, m_opts.optLevel, false, true, 
                                            m_opts.optLevel > 1, true, true, inliningPass);
            
            fpm.doInitialization();
            Function_vector funcs = LLVM.toVector(m_module.getFunctionList());
            final int size = (int)funcs.size(); 
            for (int i=0; i<size; i++)
            {
                if (m_verbose && i % (size/10) == 0) System.out.println("# -- function " + i + "/" + size + "...");

                fpm.run(funcs.get(i));
            }
            fpm.doFinalization();
            fpm.delete();
        }
        
        if (m_verbose) System.out.println("# Optimizing module...");

        pm.run(m_module);
        pm.delete();
        
        if (m_verbose) System.out.println("# Final inlining pass...");

        // Second inlining pass with the runtime accessors marked always_inline
        for (String cfn : constFuncs)
        {
            Function f = m_module.getFunction(new JNIStringRef(cfn));
            if (f == null)
                System.out.printf("Failed to find %s%n", cfn);
            else
            {
                f.setDoesNotAccessMemory(true);
                f.removeFnAttr(LLVM.getNoInline());
                f.addFnAttr(LLVM.getAlwaysInline());
            }
        }
        
        // The first manager was deleted with its passes, so the second pipeline needs a new
        // manager and new target data.
        pm = new PassManager();
        td = new TargetData(m_module);
        pm.add(td);
        Pass inliningPass = LLVM.createAlwaysInlinerPass();
        LLVM.createStandardModulePasses(pm, m_opts.optLevel, false, true, false, true, true, inliningPass);
        // Added after the inlining pipeline, so invoke lowering works on code with the
        // always-inline functions already expanded.
        pm.add(LLVM.createLowerInvokePass(null, true));
        pm.run(m_module);
        pm.delete();

        System.gc();

        dumpBitcode(m_baseName + "-opt.bc");
    }

    /**
     * Makes the optimized module splittable by symbol: unnamed globals become ug_N and unnamed
     * functions uf_N from one shared counter, internal or private globals and internal functions
     * become external so split modules can refer to each other, and functions named
     * "_Unwind_SjLj..." lose their bodies. For two unnamed globals and one unnamed function the
     * names are ug_0, ug_1 and uf_2.
     */
    private void prepareBitcodeForSplitting() throws IOException
    {
        GlobalVariable_vector globals = LLVM.toVector(m_module.getGlobalList());
        int unnamedCount = 0;
        for (int i=0; i<globals.size(); i++)
        {
            GlobalVariable gv = globals.get(i);
            if (!gv.hasName())
            {
                JNIStringRef name = new JNIStringRef("ug_" +  unnamedCount++);
                Twine tn = new Twine(name);
                gv.setName(tn);
                tn.delete();
                name.delete();
            }
            
            if (gv.hasInternalLinkage() || gv.hasPrivateLinkage())
                gv.setLinkage(GlobalValue.LinkageTypes.ExternalLinkage);
        }
        globals.delete();      

        Function_vector funcs = LLVM.toVector(m_module.getFunctionList());
        final int size = (int)funcs.size(); 
        for (int i=0; i<size; i++)
        {
            Function f = funcs.get(i);
            String fName = f.getName().data();
            if (fName.startsWith("_Unwind_SjLj"))
            {
                // Deleting the body leaves the function as a declaration, so its symbol stays in
                // the module while its definition is dropped.
                f.deleteBody();
            }
            else
            {
                if (!f.hasName())
                {
                    JNIStringRef name = new JNIStringRef("uf_" +  unnamedCount++);
                    Twine tn = new Twine(name);
                    f.setName(tn);
                    tn.delete();
                    name.delete();
                }
                
                // Only internal functions are made external here; private functions keep their
                // linkage, unlike globals above.
                if (f.hasInternalLinkage())
                    f.setLinkage(GlobalValue.LinkageTypes.ExternalLinkage);
            }
        }
        funcs.delete();

        // The count covers every function in list order, including the ones whose bodies were just
        // deleted, and trimModule indexes the same list of the same -all.bc file, so ranges line
        // up.
        writeSizeToFile(size);
    }

    private void writeSizeToFile(int size) throws IOException
    {
        FileWriter out = new FileWriter(new File(m_tempFolder, m_baseName + "_size.txt"));
        out.write(Integer.toString(size));
        out.close();        
    }

    /**
     * Reads the function count written by writeSizeToFile; zero or negative values throw
     * IOException, and a non-numeric or empty first line makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int readSizeFromFile() throws IOException
    {
        BufferedReader in = new BufferedReader(new FileReader(new File(m_tempFolder, m_baseName + "_size.txt")));
        String sizeStr = in.readLine();
        in.close();

        int size = Integer.parseInt(sizeStr);
        if (size<=0) throw new IOException("unable to read size, numFuncs");

        return size;
    }

    /**
     * Cuts the function list of <base>-all.bc into consecutive index ranges and writes each as
     * -split-N.bc; when compiling is requested, each piece is queued on the pool as soon as it is
     * written, so trimming and compiling overlap. Returns false at once when splitting is
     * disabled, otherwise requestCompileAfterSplit, which tells the caller whether compiling is
     * already done.
     */
    protected boolean splitBitcode(boolean outOfProcess, boolean requestCompileAfterSplit) throws IOException, ProcessError, InterruptedException
    {
        if (m_opts.moduleSplitLimit < 0) return false;

        LogTiming("splitBitcode_Start");

        m_numFuncs = readSizeFromFile();

        int poolSize = computePoolSize();
        m_moduleSplitLimit = computeModuleSplitLimit(m_numFuncs, poolSize);
        // The pool never exceeds the number of pieces: 25000 functions with a pool of 5 give a
        // limit of ceil(25000/5) = 5000 and 5 pieces, while 6000 functions with a pool of 9 give
        // 667, raised to 4000, so 2 pieces and a pool of 2.
        poolSize = Math.min(poolSize, (int) Math.ceil((double) m_numFuncs / m_moduleSplitLimit));

        LogPerfMsg("nFuncs " + m_numFuncs);
        LogPerfMsg("SplitSize " + m_moduleSplitLimit);

        ExecutorService pool = null;
        if (requestCompileAfterSplit) pool = Executors.newFixedThreadPool(poolSize);

        int moduleCount = 0;
        // The last range can run past m_numFuncs, e.g. 6000 functions and limit 4000 give ranges
        // [0,4000) and [4000,8000); trimModule clamps the end for pieces after the first.
        for (int i = 0; i < m_numFuncs; i += m_moduleSplitLimit)
        {
            trimBitcode(moduleCount, i, i + m_moduleSplitLimit, outOfProcess);
            if (requestCompileAfterSplit) executeCompileTask(moduleCount, pool, outOfProcess);

            moduleCount++;
        }

        // Each piece is read afresh from -all.bc, so the in-memory module and context are no
        // longer needed here and are released.
        if (m_module != null)
        {
            m_module.dropAllReferences();
            m_module.delete();
            m_module = null;
        }
        if (m_ctx != null)
        {
            m_ctx.delete();
            m_ctx = null;
        }

        if (pool != null)
        {
            // shutdown lets queued tasks finish while refusing new ones; the wait has no practical
            // timeout.
            pool.shutdown();
            // CompileTask keeps a module's compile failure, which is raised once all have ended.
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
            if (m_compileFailure instanceof ProcessError) throw (ProcessError) m_compileFailure;
            if (m_compileFailure != null) throw (IOException) m_compileFailure;
        }

        if (m_verbose) System.out.println("# splitBitcode done ");

        return requestCompileAfterSplit;
    }

    /**
     * An explicit positive poolSize is used as is; otherwise processors plus one, capped at 12,
     * e.g. 4 processors give 5 and 16 give 12.
     */
    private int computePoolSize()
    {
        if (m_opts.poolSize > 0) return m_opts.poolSize;

        int nCPU = Runtime.getRuntime().availableProcessors();
        int poolSize = nCPU + 1;
        if (poolSize > MAX_POOL_SIZE)
            poolSize = MAX_POOL_SIZE;

        return poolSize;
    }

    /**
     * A positive moduleSplitLimit option is returned unclamped; otherwise functions per pool
     * thread, rounded up and clamped to [4000, 10000], e.g. 50000 functions over 3 threads give
     * 16667, cut to 10000.
     */
    private int computeModuleSplitLimit(int nFuncs, int poolSize)
    {
        if (m_opts.moduleSplitLimit > 0)
            return m_opts.moduleSplitLimit;

        int moduleSplitLimit = (int) Math.ceil((double) nFuncs / poolSize);

        if (moduleSplitLimit > MODULE_SPLIT_LIMIT_MAX)
            moduleSplitLimit = MODULE_SPLIT_LIMIT_MAX;
        else if (moduleSplitLimit < MODULE_SPLIT_LIMIT_MIN)
            moduleSplitLimit = MODULE_SPLIT_LIMIT_MIN;

        return moduleSplitLimit;
    }

    /**
     * Either runs BitcodeTrimmer in a child JVM with the piece index and range as string
     * arguments, or trims here through trimBitcodeImpl.
     */
    private void trimBitcode(int moduleCount, int startPos, int endPos, boolean outOfProcess) throws IOException, ProcessError
    {
        if (outOfProcess)
        {

            File serFile = getNewTempFile("TrimBitCode_opts.ser");

            ArrayList<String> args = createArgs("com.adobe.air.ipa.BitcodeTrimmer",
                                                writeObject(m_opts, serFile),
                                                Integer.toString(moduleCount),
                                                Integer.toString(startPos),
                                                Integer.toString(endPos));

            invokeADT(32, 64, 1.0, null, args.toArray(new String[] {}));
            serFile.delete();
        }
        else
        {
            trimBitcodeImpl(moduleCount, startPos, endPos);
        }
    }

    /**
     * Trimming removes other functions' code, so every piece starts from its own fresh read of
     * -all.bc into a new context, and the module and context are freed after the -split-N.bc file
     * is written.
     */
    protected void trimBitcodeImpl(int moduleCount, int startPos, int endPos) throws IOException
    {
        LogTiming("trimBitcodeImpl_Start-" + moduleCount);

        adobe.abc.LLVMEmitter.loadJNI();

        LLVMContext ctx = new LLVMContext();
        Module m = readBitcode(new File(m_tempFolder, m_baseName + "-all.bc"), ctx);
        LogTiming("readAllBitcode-" + moduleCount);

        trimModule(m, moduleCount, startPos, endPos);
        LogTiming("trimModule-" + moduleCount);
        writeBitcode(m_baseName + "-split-" + moduleCount + ".bc", m);
        LogTiming("writeBitcode-" + moduleCount);
        m.dropAllReferences();
        m.delete();
        ctx.delete();
    }

    /**
     * Piece 0 keeps the whole module but deletes the bodies of functions outside [startPos,
     * endPos), so it still holds every global and declaration. Later pieces collect the functions
     * in range and pass them to extractGlobals; for 9000 functions the range [8000, 12000) is
     * clamped to [8000, 9000), giving 1000 functions.
     */
    private Module trimModule(Module m, int moduleCount, int startPos, int endPos) throws IOException
    {
        Function_vector funcs = LLVM.toVector(m.getFunctionList());
        final int size = (int) funcs.size();

        if (moduleCount == 0)
        {
            for (int i = 0; i < startPos; i++)
            {
                Function f = funcs.get(i);
                f.deleteBody();
            }
            // No clamp here: when endPos is at or past size this loop simply does not run.
            for (int i = endPos; i < size; i++)
            {
                Function f = funcs.get(i);
                f.deleteBody();
            }
        }
        else
        {
            int nFuncs = 0;
            final GlobalValue_vector gvs = new GlobalValue_vector();
            endPos = Math.min(endPos, size);
            for (int j = startPos; j < endPos; j++)
            {
                Function f = funcs.get(j);
                gvs.add(f);
                nFuncs++;
            }
            if (nFuncs > 0) extractGlobals(m, "-split-" + moduleCount, gvs);
            gvs.delete();
        }

        funcs.delete();

        return m;
    }

    /**
     * Keeps only the listed functions, their dependencies and what the cleanup passes leave, after
     * saving each listed value's linkage. Globals still internal afterwards are made external and
     * lose their initializers, so this piece only declares them; piece 0, which never comes here,
     * keeps the definitions. A global named "llvm.used1" is erased if present.
     */
    private void extractGlobals(Module m, String name, GlobalValue_vector gvs) throws IOException
    {
        System.gc();
        // Indexed in step with gvs so the restore loop at the end can put each value's linkage
        // back by position.
        GlobalValue.LinkageTypes[] linkageTypes = new GlobalValue.LinkageTypes[(int) gvs.size()];
        for (int i = 0; i < gvs.size(); i++)
        {
            GlobalValue gval = gvs.get(i);
            linkageTypes[i] = gval.getLinkage();
        }

        if (m_verbose) System.out.println("# extracting " + gvs.size() + " globals");

        PassManager pm = new PassManager();
        TargetData td = new TargetData(m);
        pm.add(td);

        pm.add(LLVM.createGVExtractionPass(gvs, false, false));
        pm.add(LLVM.createGlobalDCEPass());
        pm.add(LLVM.createDeadTypeEliminationPass());
        pm.add(LLVM.createStripDeadPrototypesPass());

        pm.run(m);
        pm.delete();

        GlobalVariable gv = m.getGlobalVariable(new JNIStringRef("llvm.used1"));
        if (gv != null) gv.eraseFromParent();

        GlobalVariable_vector globals = LLVM.toVector(m.getGlobalList());
        for (int i = 0; i < globals.size(); i++)
        {
            GlobalVariable global = globals.get(i);
            if (global.hasInternalLinkage())
            {
                global.setLinkage(GlobalValue.LinkageTypes.ExternalLinkage);
                global.setInitializer(null);
            }
        }
        globals.delete();

        // restore linkage
        for (int i = 0; i < gvs.size(); i++)
        {
            GlobalValue gval = gvs.get(i);
            gval.setLinkage(linkageTypes[i]);
        }

        dumpBitcode(m_baseName + name + ".bc", m);
    }

    /**
     * With splitting disabled, compiles -all.bc whole as module 0, passing m_module, which is null
     * when earlier stages ran in child JVMs, so the file is read instead. Otherwise queues a task
     * for -split-0.bc, -split-1.bc and so on until the first missing index, so pieces must be
     * numbered without gaps.
     */
    protected void compileAllBitcode(boolean outOfProcess) throws IOException, ProcessError, InterruptedException
    {
        if (m_opts.moduleSplitLimit < 0)
        {
            File bitcode = new File(m_tempFolder, m_baseName + "-all.bc");
            compileBitcode(m_module, bitcode.toString(), 0, outOfProcess); 
        }
        else
        {
            int poolSize = computePoolSize();
            poolSize = Math.min(poolSize, (int) Math.ceil((double) m_numFuncs / m_moduleSplitLimit));

            ExecutorService pool = Executors.newFixedThreadPool(poolSize);

            int moduleCount = 0;
            boolean hasMoreBitcode = true;

            while (hasMoreBitcode)
            {
                hasMoreBitcode = executeCompileTask(moduleCount, pool, outOfProcess);
                moduleCount++;
            }

            pool.shutdown();
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
            if (m_compileFailure instanceof ProcessError) throw (ProcessError) m_compileFailure;
            if (m_compileFailure != null) throw (IOException) m_compileFailure;
        }
    }

    /**
     * Returns whether the piece file exists; false ends the numbering loop in compileAllBitcode.
     */
    private boolean executeCompileTask(int moduleCount, ExecutorService pool, boolean outOfProcess)
    {
        boolean retval = false;
        File bitcode = new File(m_tempFolder, m_baseName + "-split-" + moduleCount + ".bc");
        if (bitcode.exists())
        {
            pool.execute(new CompileTask(bitcode.toString(), moduleCount, outOfProcess));
            retval = true;
        }
        return retval;
    }

    /**
     * Compiles one split piece on a pool thread; it passes a null module, so the bitcode is always
     * read from the piece file.
     */
    class CompileTask implements Runnable
    {
        private int m_moduleCount;
        private String m_bitcode;
        private boolean m_outOfProcess;

        public CompileTask(String bitcode, int moduleCount, boolean outOfProcess)
        {
            this.m_moduleCount = moduleCount;
            this.m_bitcode = bitcode;
            this.m_outOfProcess = outOfProcess;
        }

        @Override
        public void run()
        {
            try
            {
                compileBitcode(null, m_bitcode, m_moduleCount, m_outOfProcess);
            }
            catch (IOException e)
            {
                // Failures are printed only when verbose, and kept for the thread that waits on
                // the pool to raise.
                if (m_verbose) e.printStackTrace();
                m_compileFailure = e;
            }
            catch (ProcessError e)
            {
                if (m_verbose) e.printStackTrace();
                m_compileFailure = e;
            }
        }
    };

    /**
     * Turns one bitcode file into <base>-N.asm and <base>-N.o, in a child ASMGenerator JVM or in
     * process, then adds the object to the link list only if it is not empty.
     */
    protected void compileBitcode(Module m, String bitcode, int moduleCount, boolean outOfProcess) throws IOException, ProcessError
    {
        assert(bitcode != null);

        File asmFile = getNewTempFile(m_baseName + "-" + moduleCount + ".asm");
        File macOFile = getNewTempFile(m_baseName + "-" + moduleCount + ".o");
        if (outOfProcess)
        {
            // Each piece's options file gets its own name, since several pieces can be compiled at
            // once.
            File serFile = getNewTempFile("ASMGenerator_" + moduleCount + "_opts.ser");
            String[] args = new String[] { "com.adobe.air.ipa.ASMGenerator", writeObject(m_opts, serFile), bitcode,
                                           Integer.toString(moduleCount), asmFile.getPath(), macOFile.getPath() };

            invokeADT(32, 256, 1.0, null, args);
            serFile.delete();
        }
        else
        {
            compileBitcodeImpl(m, new File(bitcode), moduleCount, asmFile, macOFile);
        }

        synchronized (this)
        {
            // Pool threads call this concurrently and m_macOFiles is shared, so additions are made
            // while holding this object's lock.
            if (macOFile.length() > 0) m_macOFiles.add(macOFile); // size == 0 means no objects generated
        }
    }

    /**
     * Sets LLVM code generation options, picks the target from the module's triple (ARM adds the
     * v6 and vfp2 features), runs the assembly emitter over each function, then calls the "as"
     * tool to assemble the output. When verbose, each function's time goes into a priority queue
     * and up to ten entries are polled in its order for the report.
     */
    private void compileModule(Module module, File asmFile, File macOFile, int moduleCount) throws IOException, ProcessError
    {
        PriorityQueue<Timing> compileTimes = new PriorityQueue<Timing>();
        if (m_verbose) 
		{
            System.out.println("# Generating asm... " + asmFile.toString());
            System.out.println("SSC optimization is " + m_opts.enableSSC);
		}

        LLVM.InitializeAllTargets();
        LLVM.InitializeAllAsmPrinters();
        // These settings are process-wide static calls, so in-process compiles running at the same
        // time share them.
        LLVM.setNoFramePointerElim(true);
        // The flag is inverted: enableSSC true passes false to the disable setting.
        LLVM.setDisableSSCOpt(!m_opts.enableSSC);
        
        Target thetarget = TargetRegistry.lookupTarget(module.getTargetTriple());
        TargetMachine themachine = thetarget.createTargetMachine(module.getTargetTriple(),
                                                                 m_targetArch.equals("arm") ? ",+v6,+vfp2" : "");
        TargetMachine.setRelocationModel(Model.Kernel);
        FunctionPassManager fpm = FunctionPassManager.create(module);
        raw_fd_ostream rfdos = raw_fd_ostream.create(asmFile.getCanonicalPath());
        formatted_raw_ostream os = new formatted_raw_ostream(rfdos);

        // Fast instruction selection is switched on only for optLevel 0, which also picks
        // Level.None below instead of Level.Aggressive.
        if (m_opts.optLevel == 0) LLVM.setEnableFastISel(true);
        
        fpm.add(new TargetData(themachine.getTargetData()));
        themachine.addPassesToEmitFile(fpm,
                                       os, 
                                       TargetMachine.CodeGenFileType.CGFT_AssemblyFile, 
                                       m_opts.optLevel == 0 ? Level.None : Level.Aggressive, 
                                       true);

        long startTime = System.currentTimeMillis();
        
        fpm.doInitialization();
        Function_vector funcs = LLVM.toVector(module.getFunctionList());
        final int size = (int)funcs.size(); 

        for (int i=0; i<size; i++)
        {
            if (m_verbose)
            {   
                // The size >= 10 guard keeps size/10 from being zero, which would make the modulo
                // divide by zero.
                if (size >= 10 && i % (size/10) == 0) System.out.println("# -- function " + i + "/" + size + "...");

                String funcName = funcs.get(i).getName().data();
                long fstartTime = System.currentTimeMillis();            
                fpm.run(funcs.get(i));
                compileTimes.add(new Timing(System.currentTimeMillis() - fstartTime, funcName));
            }
            else
            {
                fpm.run(funcs.get(i));
            }
        }
        funcs.delete(); 

        fpm.doFinalization();
        fpm.delete();
        themachine.delete();
        // The formatted stream is flushed before the underlying file stream so its buffered text
        // reaches the file before it is closed.
        os.flush();
        rfdos.flush();
        rfdos.close();
        os.delete();
        rfdos.delete();

        if (m_verbose)
        {
            double llcTime = System.currentTimeMillis() - startTime;
            System.out.println("# llc took " + (llcTime / 1000) + "s");
            long nonabctime = 0;
            for (Timing t : compileTimes)
                if (!t.name.startsWith("abcMethod")) nonabctime += t.timeMS;
            System.out.println("# non-abcMethod functions took " + (nonabctime / 1000.0) + "s");

            // Percentages are each function's time over the total llc time, e.g. 500 ms out of
            // 20000 ms prints 2.5%.
            if (llcTime > 0)
            {
                for (int i = 0; i < 10; i++)
                {
                    Timing t = compileTimes.poll();
                    if (t != null) System.out.println("# " + (t.timeMS / 1000.0) +
                                                      "s (" + ((t.timeMS) / llcTime * 100) + "%) for " + t.name);
                }
            }
        }

        LogTiming("compileModule-" + moduleCount);

        // Assembles for armv7 on ARM and i686 otherwise, passing only file names, not full paths,
        // for the object and assembly files.
        launchProcess(createArgs(m_tools.get("as"), "-arch", m_targetArch.equals("arm") ? "armv7" : "i686", "-o",
                                 macOFile.getName(), asmFile.getName()), "as", "Assembler failed", false);

        LogTiming("assembleAsm-" + moduleCount);
    }

    /**
     * With no module given, reads the bitcode into a fresh context and frees module and context
     * after compiling; a module passed in is compiled but left to its owner.
     */
    protected void compileBitcodeImpl(Module module, File bitcode, int moduleCount, File asmFile, File macOFile) throws IOException, ProcessError
    {
        assert(module != null || bitcode != null);
        LogTiming("compileBitcodeImpl_Start-" + moduleCount);

        adobe.abc.LLVMEmitter.loadJNI();
        boolean moduleCreated = false;

        Module m = module;
        if (m == null)
        {
            LLVMContext ctx = new LLVMContext();
            if (m_verbose) System.out.println("# Reading bitcode..." + bitcode.getCanonicalPath());
            m = readBitcode(bitcode, ctx);
            LogTiming("readBitcode-" + moduleCount);
            moduleCreated = true;
        }

        compileModule(m, asmFile, macOFile, moduleCount);

        if (moduleCreated)
        {
            LLVMContext ctx = m.getContext();
            m.dropAllReferences();
            m.delete();
            ctx.delete();
        }
    }

    /**
     * Adds only each object's file name, not its full path, to the list.
     */
    @Override
    protected void appendObjectFiles(ArrayList<String> oFileList)
    {
        for (File f : m_macOFiles)
            appendArgs(oFileList, f.getName());
    }

    /**
     * Interpreter builds link only the interpreter library. Otherwise this runtime target links
     * the debugger or no-debugger pair chosen by m_opts.debugger plus the AOT runtime library, and
     * the debug SDK also links the native libavmplus and libmmgc left out of the bitcode link.
     */
    @Override
    protected void appendRuntimeLibToCommand(ArrayList<String> args)
    {
        if (m_opts.interpreter)
        {
            appendArgs(args, Utils.quote(m_tools.get("interpreter")));
        }
        else
        {
            if (m_targetRuntime.equals("air"))
            {
                appendArgs(args,
                           Utils.quote(m_tools.get(m_opts.debugger ? "libdebugger1" : "libnodebugger1")),
                           Utils.quote(m_tools.get(m_opts.debugger ? "libdebugger2" : "libnodebugger2")),
                           Utils.quote(m_tools.get("libruntimeaot")));
            }

            if (m_debugSDK)
                appendArgs(args, Utils.quote(m_tools.get("libavmplus")), Utils.quote(m_tools.get("libmmgc")));
        }
    }

    @Override
    protected int getTotalStepCount()
    {
        // Interpreter builds report 3 steps and AOT builds 8; noStrip removes one from either,
        // giving 2 or 7.
        return m_opts.interpreter ? (m_opts.noStrip ? 2 : 3) : (m_opts.noStrip ? 7 : 8);
    }

    /**
     * Every AOT stage runs out of process, in this order, since each reads the temp files the
     * previous one wrote.
     */
    @Override
    protected void executeTargetSpecificSteps() throws IOException, ProcessError, InterruptedException, SDKDamagedException
    {
        if (!m_opts.interpreter)
        {
            generateExtensionsGlue();
            reportProgress("generateExtensionsGlue");
            validateIosSDK();
            convertSwfsToAbc();
            reportProgress("convertSwfsToAbc");
            convertAbcToLlvmBitcode();
            reportProgress("convertAbcToLlvmBitcode");
            linkAndOptimizeBitcode(true);
            reportProgress("linkAndOptimizeBitcode");
            boolean bitcodeCompiled = splitBitcode(true, true);
            reportProgress("splitBitcode");
            // splitBitcode returns false only when splitting is disabled; compileAllBitcode then
            // compiles the unsplit -all.bc.
            if (!bitcodeCompiled)
                compileAllBitcode(true);
            reportProgress("compileAllBitcode");
        }
        else
        {
            generateExtensionsGlueWithHMAOTCompiler();
            reportProgress("generateExtensionsGlueWithHMAOTCompiler");
        }
    }

    /**
     * Picks the compile-abc tool (a 64-bit variant when iosArch is 64, ".exe" on Windows) and runs
     * it to emit the extension map with one -ane-symbol argument per exported symbol, named as in
     * generateExtensionsGlue. Symbols are gathered only for this runtime target with a non-empty
     * extension map.
     */
    private void generateExtensionsGlueWithHMAOTCompiler() throws IOException, ProcessError
    {
        ArrayList<String> exportedSymbols = new ArrayList<String>();
        String exeSuffix = "";
        String osName = System.getProperty("os.name");
        if ( osName.contains("Windows"))
            exeSuffix = ".exe";
        if(m_opts.iosArch == 64)
            m_tools.put("compile-abc", m_opts.airIosSdkRoot + "/bin" + "/compile-abc/compile-abc-64" + exeSuffix); 
        else
            m_tools.put("compile-abc", m_opts.airIosSdkRoot + "/bin" + "/compile-abc/compile-abc" + exeSuffix); 

        if (m_targetRuntime.equals("air") && m_opts.extensionsMap != null && m_opts.extensionsMap.size() > 0)
        {
            for (ExtensionData extData : m_opts.extensionsMap.values())
            {
                assert(extData.abcs != null);
                assert(extData.id != null && extData.exportedSymbols != null);
                String symbolPrefix = m_opts.hideAneSymbols ? extData.id + "_" : "";
                for (String symbol : extData.exportedSymbols)
                    exportedSymbols.add(symbolPrefix + symbol);
            }
        }

        ArrayList<String> args;

         // Triple choice: ARM with iosArch 64 gives arm64-apple-ios, or arm64-apple-tvos plus
         // minTVOSVersion on tvOS; other ARM gives armv7-apple-ios on both platforms; non-ARM
         // gives i386-apple-darwin10, or x86_64-apple-tvos plus the version on tvOS.
         if (m_opts.platform.equals("tvOS") )
		 {
                String tvOSTriple = "arm64-apple-tvos" + m_opts.minTVOSVersion;
                String tvOSTripleSim = "x86_64-apple-tvos" +  m_opts.minTVOSVersion;
                args = createArgs(m_tools.get("compile-abc"), "-mtriple="+ (m_targetArch.equals("arm") ? (m_opts.iosArch == 64 ? tvOSTriple : "armv7-apple-ios") : tvOSTripleSim), "-emit-ane-map");
		 }
        else
                args = createArgs(m_tools.get("compile-abc"), "-mtriple="+ (m_targetArch.equals("arm") ? (m_opts.iosArch == 64 ? "arm64-apple-ios" : "armv7-apple-ios") : "i386-apple-darwin10"), "-emit-ane-map");

        // Bitcode is embedded when IPAUtils reports "yes" and either the platform is tvOS or
        // getEmbedBitcodeNotPresent is false.
        if ((IPAUtils.getEmbedBitcode().equals("yes"))
             && (m_opts.platform.equals("tvOS") || !(IPAUtils.getEmbedBitcodeNotPresent())))
                appendArgs(args, "-embed-bitcode");

        // Above verbosity 2 the tool is asked to keep its intermediate .ll output.
        if (m_opts.verbosity > 2)
                appendArgs(args, "-save-ll");

        for (String sym : exportedSymbols)
        {
                        appendArgs(args,"-ane-symbol=" + sym);
        }
        File macOFile = getNewTempFile("extensionglue.o");
        launchProcess(args, "compile-abc","Unable to compile abc",true);
        m_macOFiles.add(macOFile);
    }
}
