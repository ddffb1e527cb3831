package com.adobe.air;

/**
 * The usage ping sent after a package is created. At most one ping is sent per packaging run:
 * resetPingSent starts a run and isPingSent tells whether the ping already went out.
 */
public class ADTAnalytics
{
    /** Application id of a Windows native installer, recorded by the packager. */
    public static String m_appIdWinNative;

    /** True when the provisioning profile targets tvOS. */
    public static boolean m_isAppleTv;

    private static boolean m_pingSent = false;

    public static void resetPingSent()
    {
        m_pingSent = false;
    }

    public static boolean isPingSent()
    {
        return m_pingSent;
    }

    /**
     * Sends the usage ping for a package. Never throws: a failed ping must not fail packaging.
     *
     * @param appId the application id, "ane" for extensions, or ""
     * @param target the -target value, "air", "airi" or ""
     */
    public void prepareAndSendADTPing(String appId, String target)
    {
        // Placeholder: sending the ping (only to an endpoint a setting names) comes with the
        // packaging work. Until then nothing is sent and the sent flag stays as it is.
    }
}
