package com.adobe.air;

/**
 * A file or folder the SDK should contain is missing. ADT exits with code 7.
 */
public class SDKDamagedException extends ADTException
{
    private static final long serialVersionUID = 1L;

    private static final int EXIT_CODE = 7;

    private static final String PREFIX = "The SDK is damaged or incomplete: missing ";

    /**
     * @param path the missing piece of the SDK, or the message of another SDKDamagedException
     */
    public SDKDamagedException(String path)
    {
        super(path.startsWith(PREFIX) ? path : PREFIX + path, EXIT_CODE);
    }
}
