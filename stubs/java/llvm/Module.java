// Stand-in for the Java side of the native compiler binding that GOAOTCompiler's LLVM branch
// calls: only the members it calls, declared native as in a JNI binding. No package provides the
// native library, so a call ends in UnsatisfiedLinkError; that branch cannot be reached.
package llvm;

public class Module
{
    public native LLVMContext getContext();
    public native FunctionList getFunctionList();
    public native GlobalList getGlobalList();
    public native Function getFunction(JNIStringRef name);
    public native GlobalVariable getGlobalVariable(JNIStringRef name);
    public native String getTargetTriple();
    public native void dropAllReferences();
    public native void delete();
}
