// Stand-in for the front end that compiles ABC code into modules of the native compiler binding
// (package llvm), with only the members GOAOTCompiler's LLVM branch calls: loadJNI loads the
// binding's library, and the two compile steps are declared native with it. No package provides
// that library, so loading it ends in UnsatisfiedLinkError; that branch cannot be reached.
package adobe.abc;

import java.util.List;

import llvm.Module;

public class LLVMEmitter
{
    public static void loadJNI()
    {
        System.loadLibrary("llvmjni");
    }

    public static native Module generateSymbolToFunctionPtrMap(String mapVariableName, boolean arm, List<String> symbols);
    public static native Module generateBitcode(LLVMEmitterOptions options, boolean unused);
}
