package com.adobe.air.ipa;

/**
 * A tool or child JVM run by an AOT compiler failed. Deliberately not an IOException: callers
 * catch the two separately.
 */
public class ProcessError extends Exception
{
    private static final long serialVersionUID = 1L;

    public ProcessError(String message)
    {
        super(message);
    }
}
