// Stand-in for the native compiler binding that the AOT compiler's LLVM branch calls; there is
// no compiler behind it. That branch cannot be reached (interpreter builds only use the
// class relations), so every call throws.
package llvm;

public enum Level
{
    None, Aggressive
}
