// Stand-in for the native compiler binding that the AOT compiler's LLVM branch calls; there is
// no compiler behind it. That branch cannot be reached (interpreter builds only use the
// class relations), so every call throws.
package llvm;

public class Linker
{
    public Linker(JNIStringRef programName, Module module, long flags)
    {
        throw new UnsupportedOperationException();
    }

    public boolean LinkInArchive(String path)
    {
        throw new UnsupportedOperationException();
    }

    public boolean LinkInFile(String path)
    {
        throw new UnsupportedOperationException();
    }

    public Module releaseModule()
    {
        throw new UnsupportedOperationException();
    }

    public void delete()
    {
        throw new UnsupportedOperationException();
    }
}
