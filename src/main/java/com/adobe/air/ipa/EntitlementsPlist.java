package com.adobe.air.ipa;

import com.adobe.air.InvalidInputException;
import com.adobe.air.Plist;

/**
 * The entitlements embedded in a code signature.
 */
public class EntitlementsPlist extends Plist
{
    private EntitlementsPlist()
    {
    }

    /**
     * Entitlements naming the application "&lt;prefix&gt;.&lt;appId&gt;" (just appId when the
     * prefix from the provisioning profile is empty), in application-identifier and
     * keychain-access-groups. get-task-allow is left to the caller.
     */
    public static EntitlementsPlist newTemplate(String appIdPrefix, String appId)
            throws InvalidInputException
    {
        if (appId == null || appId.isEmpty())
            throw new InvalidInputException("Application id required for the entitlements");
        String identifier = (appIdPrefix == null || appIdPrefix.isEmpty()) ? appId : appIdPrefix + "." + appId;
        EntitlementsPlist plist = new EntitlementsPlist();
        plist.getRootDictionary().putString("application-identifier", identifier);
        plist.getRootDictionary().putArray("keychain-access-groups").addString(identifier);
        return plist;
    }
}
