// Stand-in for the front end that compiles ABC code through the native compiler binding in
// package llvm; there is no compiler behind it. Only the AOT compiler's LLVM branch calls it,
// and that branch cannot be reached, so every call throws.
package adobe.abc;

import java.util.List;

import llvm.Module;

public class LLVMEmitter
{
    public static void loadJNI()
    {
        throw new UnsupportedOperationException();
    }

    public static Module generateSymbolToFunctionPtrMap(String mapVariableName, boolean arm, List<String> symbols)
    {
        throw new UnsupportedOperationException();
    }

    public static Module generateBitcode(LLVMEmitterOptions options, boolean unused)
    {
        throw new UnsupportedOperationException();
    }
}
