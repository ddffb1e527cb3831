// Stand-in for a Windows host's process launching, for the runs here that take the Windows paths
// (-Dos.name="Windows ..."): this Linux JVM refuses to start any process once os.name names another
// system. Given as the system class loader (-Djava.system.class.loader=host.WindowsRunLoader), it
// readies process launching under this host's own name, Linux, before the tool starts, then puts
// the given name back. It loads nothing itself.
package host;

public class WindowsRunLoader extends ClassLoader
{
    public WindowsRunLoader(ClassLoader parent) throws ClassNotFoundException
    {
        super(parent);
        String name = System.getProperty("os.name");
        System.setProperty("os.name", "Linux");
        try
        {
            Class.forName("java.lang.ProcessImpl");
        }
        finally
        {
            System.setProperty("os.name", name);
        }
    }
}
