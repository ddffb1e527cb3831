// Stand-in for the native compiler binding that the AOT compiler's LLVM branch calls; there is
// no compiler behind it. That branch cannot be reached (interpreter builds only use the
// class relations), so every call throws.
package llvm;

public class GlobalValue
{
    public enum LinkageTypes
    {
        ExternalLinkage, InternalLinkage, PrivateLinkage
    }

    public LinkageTypes getLinkage()
    {
        throw new UnsupportedOperationException();
    }

    public void setLinkage(LinkageTypes linkage)
    {
        throw new UnsupportedOperationException();
    }

    public boolean hasName()
    {
        throw new UnsupportedOperationException();
    }

    public void setName(Twine name)
    {
        throw new UnsupportedOperationException();
    }

    public JNIStringRef getName()
    {
        throw new UnsupportedOperationException();
    }

    public boolean hasInternalLinkage()
    {
        throw new UnsupportedOperationException();
    }

    public boolean hasPrivateLinkage()
    {
        throw new UnsupportedOperationException();
    }
}
