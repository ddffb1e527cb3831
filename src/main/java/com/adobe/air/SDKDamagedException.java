package com.adobe.air;

/**
 * A file or folder the SDK should contain is missing. ADT exits with code 7.
 */
public class SDKDamagedException extends ADTException
{
    private static final long serialVersionUID = 1L;

    private static final int EXIT_CODE = 7;

    /**
     * @param path the missing piece of the SDK
     */
    public SDKDamagedException(String path)
    {
        super("The SDK is damaged or incomplete: missing " + path, EXIT_CODE);
    }
}
