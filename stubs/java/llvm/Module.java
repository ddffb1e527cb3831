// Stand-in for the native compiler binding that the AOT compiler's LLVM branch calls; there is
// no compiler behind it. That branch cannot be reached (interpreter builds only use the
// class relations), so every call throws.
package llvm;

public class Module
{
    public LLVMContext getContext()
    {
        throw new UnsupportedOperationException();
    }

    public FunctionList getFunctionList()
    {
        throw new UnsupportedOperationException();
    }

    public GlobalList getGlobalList()
    {
        throw new UnsupportedOperationException();
    }

    public Function getFunction(JNIStringRef name)
    {
        throw new UnsupportedOperationException();
    }

    public GlobalVariable getGlobalVariable(JNIStringRef name)
    {
        throw new UnsupportedOperationException();
    }

    public String getTargetTriple()
    {
        throw new UnsupportedOperationException();
    }

    public void dropAllReferences()
    {
        throw new UnsupportedOperationException();
    }

    public void delete()
    {
        throw new UnsupportedOperationException();
    }
}
