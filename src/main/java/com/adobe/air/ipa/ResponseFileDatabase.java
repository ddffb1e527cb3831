package com.adobe.air.ipa;

import com.adobe.air.InvalidInputException;

/**
 * Per-application extra arguments for the iOS build. No response file is shipped for any
 * application id, so there are never extra arguments.
 */
public class ResponseFileDatabase
{
    /**
     * @return the tokens of the response file for appId, or null when there is none.
     */
    public static String[] getArgumentsForAppId(String appId) throws InvalidInputException
    {
        return null;
    }
}
