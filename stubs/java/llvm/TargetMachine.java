// Stand-in for the Java side of the native compiler binding that GOAOTCompiler's LLVM branch
// calls: only the members it calls, declared native as in a JNI binding. No package provides the
// native library, so a call ends in UnsatisfiedLinkError; that branch cannot be reached.
package llvm;

public class TargetMachine
{
    public enum CodeGenFileType
    {
        CGFT_AssemblyFile
    }

    public static native void setRelocationModel(Model model);
    public native TargetData getTargetData();

    public native boolean addPassesToEmitFile(FunctionPassManager fpm, formatted_raw_ostream out, CodeGenFileType type,
            Level level, boolean disableVerify);

    public native void delete();
}
