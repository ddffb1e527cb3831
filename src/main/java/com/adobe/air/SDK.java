package com.adobe.air;

/**
 * Facts about the SDK this tool belongs to.
 */
public class SDK
{
    /** Reported when the classes do not run from the built jar, whose manifest holds the version. */
    private static final String UNKNOWN_VERSION = "0.0.0";

    /**
     * The SDK version: the Implementation-Version of the jar manifest, which the build fills
     * from the project version.
     */
    public static String getVersion()
    {
        String version = SDK.class.getPackage().getImplementationVersion();
        return version != null ? version : UNKNOWN_VERSION;
    }
}
