/*
 * Builds iOS and tvOS packages by making an IPAOutputStream its output stream and forwarding
 * nearly every build setting straight to it, so the packager itself keeps almost no state. The
 * base class drives packaging and calls the overridden hooks for the stream, descriptor validation
 * and debugging; each iOS setter reaches the stream through a single cast. Two steps act here
 * before or instead of forwarding: simulator configurations switch the target platform to x86, and
 * a platform SDK path that is not a directory is rejected. Supported languages are turned into
 * .lproj codes here.
 */
package com.adobe.air.ipa;

import com.adobe.air.ADTOutputStream;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.ApplicationPackager;
import com.adobe.air.InvalidInputException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

/**
 * Packager of iOS and tvOS applications (.ipa). It writes through an IPAOutputStream and hands
 * the iOS build settings of the command line on to it.
 */
public class IPAPackager extends ApplicationPackager
{
    public IPAPackager()
    {
        // Extensions are bundled with the application on iOS.
        super("ipa", "iPhone-ARM", ALLOW_APP_BUNDLED_EXTENSIONS, false);
    }

    @Override
    protected ADTOutputStream createStream()
    {
        // Every stream the base class obtains through this hook is an IPAOutputStream, which is
        // what the cast in getIPAStream depends on.
        return new IPAOutputStream();
    }

    private IPAOutputStream getIPAStream()
    {
        // The cast holds only while the base packager's stream is the one createStream made; any
        // other stream type would throw ClassCastException on the first forwarded setter.
        return (IPAOutputStream) getADTStream();
    }

    @Override
    protected ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor appDescriptor)
    {
        // Accepts descriptors in either of the two namespaces and any of the three mobile
        // profiles; the two trailing flags go to the base validation unchanged.
        return new ApplicationDescriptor.ValidationParams(ApplicationDescriptor.NAMESPACE_2_0,
                ApplicationDescriptor.NAMESPACE_3_0,
                new String[] { "mobileDevice", "extendedMobileDevice", "mobileDeviceBase" }, false, true);
    }

    /** The package's files by path, for the compiler's secondary SWFs. */
    public SortedMap<String, File> getPackageSources()
    {
        return getSources();
    }

    /**
     * The language codes of the package's .lproj folders: the descriptor's supported languages,
     * or all that the namespace allows; Indonesian is given as "id".
     */
    public List<String> getSupportedLanguagesList(ApplicationDescriptor appDescriptor)
    {
        List<String> languages = appDescriptor.supportedLanguages();
        // No languages in the descriptor means the package gets every language allowed by its
        // namespace version, not an empty list.
        if (languages == null)
            languages = ApplicationDescriptor.allSupportedLanguegesByAIRMobile(appDescriptor.getNamespaceVersion());
        List<String> codes = new ArrayList<String>();
        // Only "in" is rewritten: a list of "en", "in" becomes "en", "id", and every other code
        // passes through unchanged in the same order.
        for (String l : languages)
            codes.add(l.equals("in") ? "id" : l);
        return codes;
    }

    /** Simulator configurations package for the x86 platform of the same device family. */
    @Override
    public void setPackageConfiguration(String config)
    {
        // The stream always receives the configuration first, whether or not the platform changes
        // afterwards.
        getIPAStream().setPackageConfiguration(config);
        // A configuration ending in "-simulator" on "appleTV-ARM" becomes "appleTV-x86"; any other
        // platform, including the "iPhone-ARM" set in the constructor, becomes "iPhone-x86".
        // Non-simulator configurations leave the platform as it is.
        if (config.endsWith("-simulator"))
            m_targetPlatform = m_targetPlatform.equals("appleTV-ARM") ? "appleTV-x86" : "iPhone-x86";
    }

    @Override
    protected void setForOutgoingDebuggingConnection(String host, int port) throws IOException
    {
        getIPAStream().setForOutgoingDebuggingConnection(host, port);
    }

    @Override
    protected void setForIncomingDebuggerConnection(int port) throws IOException
    {
        getIPAStream().setForIncomingDebuggerConnection(port);
    }

    @Override
    public void setDebug(boolean debug)
    {
        // Debug is set on both the base packager and the stream, so the two agree.
        super.setDebug(debug);
        getIPAStream().setDebug(debug);
    }

    /** The platform SDK (-platformsdk). */
    @Override
    public void setDeviceSDKDirectory(File dir) throws InvalidInputException
    {
        // isDirectory is false for a path that does not exist as well as for a plain file, so both
        // are rejected before the stream sees the location.
        if (!dir.isDirectory())
            throw new InvalidInputException(dir.getPath() + " is not a directory.");
        getIPAStream().setPlatformSDKLocation(dir);
    }

    public void compileShellApp() throws IOException
    {
        getIPAStream().compileShellApp();
    }

    public void addExtraABC(String abc)
    {
        getIPAStream().addExtraABC(abc);
    }

    public void setNoResignFlag(boolean noResign)
    {
        m_noResign = noResign;
    }

    public void setSDKLocation(String dir)
    {
        // Unlike setDeviceSDKDirectory, this location is wrapped and forwarded without checking
        // that it exists.
        getIPAStream().setSDKLocation(new File(dir));
    }

    public int getVerbose()
    {
        // The verbosity and interpreter getters read back from the stream, so they report whatever
        // the stream currently holds rather than a copy in the packager.
        return getIPAStream().getVerbose();
    }

    public void setVerbose(int verbosity)
    {
        getIPAStream().setVerbose(verbosity);
    }

    public boolean getUseInterpreter()
    {
        return getIPAStream().getUseInterpreter();
    }

    public void setUseInterpreter(boolean value)
    {
        getIPAStream().setUseInterpreter(value);
    }

    public void setTarget(String target)
    {
        getIPAStream().setTarget(target);
    }

    public void setOptimizeLevel(int level)
    {
        getIPAStream().setOptimizeLevel(level);
    }

    public void setInlineLevel(int level)
    {
        getIPAStream().setInlineLevel(level);
    }

    public void setCompressSWF(boolean value)
    {
        getIPAStream().setCompressSWF(value);
    }

    public void setNoStrip(boolean value)
    {
        getIPAStream().setNoStrip(value);
    }

    public void setDebugRuntime(boolean value)
    {
        getIPAStream().setDebugRuntime(value);
    }

    public void setDebugBuiltins(boolean value)
    {
        getIPAStream().setDebugBuiltins(value);
    }

    public void setDryRun(boolean value)
    {
        getIPAStream().setDryRun(value);
    }

    public void addLinkerOption(String option)
    {
        getIPAStream().addLinkerOption(option);
    }

    public void setTimeout(int seconds)
    {
        getIPAStream().setTimeout(seconds);
    }

    public void setEnableSSC(boolean value)
    {
        getIPAStream().setEnableSSC(value);
    }

    public void setModuleSplitLimit(int limit)
    {
        getIPAStream().setModuleSplitLimit(limit);
    }

    public void setPoolSize(int size)
    {
        getIPAStream().setPoolSize(size);
    }

    public void setForce32Bit(boolean value)
    {
        getIPAStream().setForce32Bit(value);
    }

    public void setStackSize(String size)
    {
        getIPAStream().setStackSize(size);
    }

    public void setLogAOTPerf(boolean value)
    {
        getIPAStream().setLogAOTPerf(value);
    }

    public void setGenerateDSYM(boolean value)
    {
        getIPAStream().setGenerateDSYM(value);
    }

    public void setSamplerEnabled(boolean value)
    {
        getIPAStream().setSamplerEnabled(value);
    }

    public void setHideAneSymbols(boolean value)
    {
        getIPAStream().setHideAneSymbols(value);
    }

    public void setUseHalfmoonAOT(boolean value)
    {
        getIPAStream().setUseHalfmoonAOT(value);
    }

    public void setMobileProvisioningProfile(File profile)
    {
        getIPAStream().setMobileProvisioningProfile(profile);
    }

    public void setRemoteContentURI(String uri)
    {
        getIPAStream().setRemoteContentURI(uri);
    }

    /** Set by -Xnoresign. */
    private boolean m_noResign = false;
}
