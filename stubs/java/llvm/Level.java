// Stand-in for a type of the native compiler binding that GOAOTCompiler's LLVM branch calls:
// only the constants it uses. That branch cannot be reached.
package llvm;

public enum Level
{
    None, Aggressive
}
