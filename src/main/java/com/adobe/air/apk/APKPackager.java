package com.adobe.air.apk;

import com.adobe.air.ADTOutputStream;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.ApplicationPackager;

/**
 * Packages an application as an Android package (.apk).
 */
public class APKPackager extends ApplicationPackager
{
    /**
     * @param platform "Android-ARM" or "Android-x86"
     */
    public APKPackager(String platform)
    {
        super("apk", platform, ALLOW_APP_BUNDLED_EXTENSIONS, false);
    }

    /**
     * @param config apk-captive-runtime, apk-debug, or apk (the emulator configuration)
     */
    @Override
    public void setPackageConfiguration(String config)
    {
        m_configuration = config;
    }

    @Override
    protected void setForOutgoingDebuggingConnection(String inHost, int inPort)
    {
        m_debugHost = inHost;
    }

    @Override
    protected void setForIncomingDebuggerConnection(int inPortToListenOn)
    {
        m_debugPort = inPortToListenOn;
    }

    @Override
    public void setAIRDownloadURL(String airDownloadURL)
    {
        m_airDownloadURL = airDownloadURL;
    }

    /**
     * @return the Android ABI of the platform: the folder of the runtime's native files
     */
    String getABI()
    {
        return "Android-x86".equals(m_targetPlatform) ? "x86" : "armeabi-v7a";
    }

    /**
     * Whether the configuration may name where the runtime is downloaded from: every one but
     * the captive runtime, which carries its runtime along.
     */
    public boolean allowAIRDownloadURL()
    {
        return !"apk-captive-runtime".equals(m_configuration);
    }

    @Override
    protected ADTOutputStream createStream()
    {
        return new APKOutputStream();
    }

    @Override
    protected ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor appDescriptor)
    {
        return new ApplicationDescriptor.ValidationParams(ApplicationDescriptor.NAMESPACE_2_5,
                ApplicationDescriptor.NAMESPACE_3_0,
                new String[] { ApplicationDescriptor.PROFILE_MOBILE_DEVICE,
                        ApplicationDescriptor.PROFILE_EXTENDED_MOBILE_DEVICE },
                false, true);
    }

    String m_configuration = "apk-captive-runtime";
    /** The debugger host (-connect), or null. */
    String m_debugHost;
    /** The port to wait for a debugger on (-listen), or 0. */
    int m_debugPort;
    String m_airDownloadURL;
}
