package com.adobe.air.ipa;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Everything an AOT compiler needs for one build. Serializable, because a compiler hands it to
 * the child JVMs it starts.
 */
public class AOTCompilerOptions implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String target = "arm-air";
    public String target_64;
    public String namespaceURI;
    public String filename;
    public String airIosSdkRoot;
    public String platformSdkRoot;
    public String outputPath;
    public String platform = "iOS";
    public String supportedProfile = "";
    public String stackSize = "1500K";
    public String extLibDir;
    /** Taken from the Info.plist template or InfoAdditions when present. */
    public String minIOSVersion = "9.0";
    /** Not set by the stream; the tvOS triple of compile-abc uses it. */
    public String minTVOSVersion = "9.0";

    public int optLevel;
    public int inlineLevel;
    public int verbosity;
    /** Negative: no split; 0: automatic. */
    public int moduleSplitLimit;
    public int poolSize;
    public int timeoutSeconds;
    /** 32 or 64. */
    public int iosArch = 32;

    public boolean compressSWF;
    public boolean noStrip;
    public boolean enableSSC;
    public boolean force32Bit;
    public boolean dryRun;
    public boolean interpreter;
    public boolean linkAllFrameworks;
    public boolean debugger;
    public boolean debugRuntime;
    public boolean debugBuiltins;
    public boolean samplerEnabled;
    public boolean logPerf;
    public boolean hideAneSymbols;
    public boolean generateDSYM;
    public boolean aotSecondarySwfs;
    public boolean includePushNotification;

    public List<String> linkerOptions;
    public List<File> shellAbcs;
    public Map<String, ExtensionData> extensionsMap;
    public File rootSwf;
    /** The root SWF's path in the package: the descriptor's initial content. */
    public String rootSwfPath;
    public Map<String, File> secondarySWFs;
    /** Filled by the compiler: package path to the SWF left after its code was taken out. */
    public SortedMap<String, File> strippedSWFs;
    /** The compiler's working folder; set by the compiler when null. */
    public File tempFolder;
}
