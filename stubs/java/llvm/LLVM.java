// Stand-in for the Java side of the native compiler binding that GOAOTCompiler's LLVM branch
// calls: only the members it calls, declared native as in a JNI binding. No package provides the
// native library, so a call ends in UnsatisfiedLinkError; that branch cannot be reached.
package llvm;

public final class LLVM
{
    public static native boolean verifyModule(Module m);
    public static native void WriteModuleToFile(String path, Module m, int bufferSize);
    public static native Module ParseBitcodeFile(MemoryBuffer buffer, LLVMContext context);
    public static native Function_vector toVector(FunctionList list);
    public static native GlobalVariable_vector toVector(GlobalList list);
    public static native long getNoInline();
    public static native long getAlwaysInline();
    public static native Pass createInternalizePass(String apiListFile);
    public static native Pass createGlobalDCEPass();
    public static native Pass createAggressiveDCEPass();
    public static native Pass createAlwaysInlinerPass();
    public static native Pass createDeadTypeEliminationPass();
    public static native Pass createStripDeadPrototypesPass();
    public static native void createStandardFunctionPasses(FunctionPassManager fpm, int optLevel);
    public static native Pass createFunctionInliningPass(int threshold);

    public static native void createStandardModulePasses(PassManager pm, int optLevel, boolean optimizeSize,
            boolean unitAtATime, boolean unrollLoops, boolean simplifyLibCalls, boolean haveExceptions, Pass inliningPass);

    public static native Pass createLowerInvokePass(Object targetLowering, boolean useExpensiveEHSupport);
    public static native Pass createGVExtractionPass(GlobalValue_vector globals, boolean deleteFn, boolean relinkCallees);
    public static native void InitializeAllTargets();
    public static native void InitializeAllAsmPrinters();
    public static native void setNoFramePointerElim(boolean value);
    public static native void setDisableSSCOpt(boolean value);
    public static native void setEnableFastISel(boolean value);
}
