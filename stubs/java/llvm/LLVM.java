// Stand-in for the native compiler binding that the AOT compiler's LLVM branch calls; there is
// no compiler behind it. That branch cannot be reached (interpreter builds only use the
// class relations), so every call throws.
package llvm;

public final class LLVM
{
    public static boolean verifyModule(Module m)
    {
        throw new UnsupportedOperationException();
    }

    public static void WriteModuleToFile(String path, Module m, int bufferSize)
    {
        throw new UnsupportedOperationException();
    }

    public static Module ParseBitcodeFile(MemoryBuffer buffer, LLVMContext context)
    {
        throw new UnsupportedOperationException();
    }

    public static Function_vector toVector(FunctionList list)
    {
        throw new UnsupportedOperationException();
    }

    public static GlobalVariable_vector toVector(GlobalList list)
    {
        throw new UnsupportedOperationException();
    }

    public static long getNoInline()
    {
        throw new UnsupportedOperationException();
    }

    public static long getAlwaysInline()
    {
        throw new UnsupportedOperationException();
    }

    public static Pass createInternalizePass(String apiListFile)
    {
        throw new UnsupportedOperationException();
    }

    public static Pass createGlobalDCEPass()
    {
        throw new UnsupportedOperationException();
    }

    public static Pass createAggressiveDCEPass()
    {
        throw new UnsupportedOperationException();
    }

    public static Pass createAlwaysInlinerPass()
    {
        throw new UnsupportedOperationException();
    }

    public static Pass createDeadTypeEliminationPass()
    {
        throw new UnsupportedOperationException();
    }

    public static Pass createStripDeadPrototypesPass()
    {
        throw new UnsupportedOperationException();
    }

    public static void createStandardFunctionPasses(FunctionPassManager fpm, int optLevel)
    {
        throw new UnsupportedOperationException();
    }

    public static Pass createFunctionInliningPass(int threshold)
    {
        throw new UnsupportedOperationException();
    }

    public static void createStandardModulePasses(PassManager pm, int optLevel, boolean optimizeSize, boolean unitAtATime,
            boolean unrollLoops, boolean simplifyLibCalls, boolean haveExceptions, Pass inliningPass)
    {
        throw new UnsupportedOperationException();
    }

    public static Pass createLowerInvokePass(Object targetLowering, boolean useExpensiveEHSupport)
    {
        throw new UnsupportedOperationException();
    }

    public static Pass createGVExtractionPass(GlobalValue_vector globals, boolean deleteFn, boolean relinkCallees)
    {
        throw new UnsupportedOperationException();
    }

    public static void InitializeAllTargets()
    {
        throw new UnsupportedOperationException();
    }

    public static void InitializeAllAsmPrinters()
    {
        throw new UnsupportedOperationException();
    }

    public static void setNoFramePointerElim(boolean value)
    {
        throw new UnsupportedOperationException();
    }

    public static void setDisableSSCOpt(boolean value)
    {
        throw new UnsupportedOperationException();
    }

    public static void setEnableFastISel(boolean value)
    {
        throw new UnsupportedOperationException();
    }
}
