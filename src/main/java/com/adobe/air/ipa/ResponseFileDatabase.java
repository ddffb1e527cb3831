package com.adobe.air.ipa;

import com.adobe.air.InvalidInputException;
import com.adobe.air.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Per-application extra arguments for the iOS build, kept in the SDK as response files
 * lib/aot/responsefiles/&lt;app id&gt;: the file's whitespace-separated tokens are the arguments.
 */
public class ResponseFileDatabase
{
    /**
     * @return the tokens of the response file for appId, or null when there is none.
     */
    public static String[] getArgumentsForAppId(String appId) throws InvalidInputException
    {
        try
        {
            File file = new File(Utils.getSDKLibDir(), "aot/responsefiles/" + appId);
            if (!file.isFile())
                return null;
            String text = Files.readString(file.toPath()).trim();
            return text.isEmpty() ? new String[0] : text.split("\\s+");
        }
        catch (IOException e)
        {
            throw new InvalidInputException("Unable to read the response file of " + appId + ": " + e.getMessage());
        }
    }
}
