package com.adobe.air;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The usage ping sent after a package is created: an HTTP GET to the URL in the environment
 * variable AIR_ADTPING_URL (none when it is unset), carrying the app id, the target and the tool's
 * version. At most one ping is sent per packaging run: resetPingSent starts a run and isPingSent
 * tells whether the ping already went out. Callers leave it out when AIR_NOADTPING holds "true".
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
        m_pingSent = true;
        String url = System.getenv("AIR_ADTPING_URL");
        if (url == null || url.isEmpty())
        {
            return;
        }
        try
        {
            String query = "appId=" + encode(appId) + "&target=" + encode(target) + "&version=" + encode(SDK.getVersion());
            HttpURLConnection c = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + query).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.getResponseCode();
            c.disconnect();
        }
        catch (Exception e)
        {
            // a ping that cannot be sent is dropped
        }
    }

    private static String encode(String s)
    {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
    }
}
