// Stand-in for the native compiler binding that the AOT compiler's LLVM branch calls; there is
// no compiler behind it. That branch cannot be reached (interpreter builds only use the
// class relations), so every call throws.
package llvm;

public class Function extends GlobalValue
{
    public long getNumUses()
    {
        throw new UnsupportedOperationException();
    }

    public void setOnlyReadsMemory(boolean value)
    {
        throw new UnsupportedOperationException();
    }

    public void setDoesNotAccessMemory(boolean value)
    {
        throw new UnsupportedOperationException();
    }

    public void addFnAttr(long attribute)
    {
        throw new UnsupportedOperationException();
    }

    public void removeFnAttr(long attribute)
    {
        throw new UnsupportedOperationException();
    }

    public void deleteBody()
    {
        throw new UnsupportedOperationException();
    }
}
