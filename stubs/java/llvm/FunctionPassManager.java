// Stand-in for the native compiler binding that the AOT compiler's LLVM branch calls; there is
// no compiler behind it. That branch cannot be reached (interpreter builds only use the
// class relations), so every call throws.
package llvm;

public class FunctionPassManager
{
    public static FunctionPassManager create(Module module)
    {
        throw new UnsupportedOperationException();
    }

    public void add(Pass pass)
    {
        throw new UnsupportedOperationException();
    }

    public boolean doInitialization()
    {
        throw new UnsupportedOperationException();
    }

    public boolean run(Function f)
    {
        throw new UnsupportedOperationException();
    }

    public boolean doFinalization()
    {
        throw new UnsupportedOperationException();
    }

    public void delete()
    {
        throw new UnsupportedOperationException();
    }
}
