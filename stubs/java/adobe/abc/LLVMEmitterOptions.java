// Stand-in for the options of the ABC front end (see LLVMEmitter): the fields GOAOTCompiler sets.
package adobe.abc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LLVMEmitterOptions
{
    public boolean useARMCallingConvention;
    public boolean debugger;
    public boolean runtimeDebugging;
    public boolean debugBuiltins;
    public boolean samplerEnabled;
    public boolean disableLazyEval;
    public boolean logPerf;
    public int optLevel;
    public int apiVersion;
    public File runtimeBitcode;
    public List<String> builtInABCs = new ArrayList<String>();
    public List<String> appABCs = new ArrayList<String>();
}
