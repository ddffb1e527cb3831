// Stand-in for the native compiler binding that the AOT compiler's LLVM branch calls; there is
// no compiler behind it. That branch cannot be reached (interpreter builds only use the
// class relations), so every call throws.
package llvm;

public class TargetMachine
{
    public enum CodeGenFileType
    {
        CGFT_AssemblyFile
    }

    public static void setRelocationModel(Model model)
    {
        throw new UnsupportedOperationException();
    }

    public TargetData getTargetData()
    {
        throw new UnsupportedOperationException();
    }

    public boolean addPassesToEmitFile(FunctionPassManager fpm, formatted_raw_ostream out, CodeGenFileType type,
            Level level, boolean disableVerify)
    {
        throw new UnsupportedOperationException();
    }

    public void delete()
    {
        throw new UnsupportedOperationException();
    }
}
