package com.adobe.air.ipa;

import com.adobe.air.Plist;

import java.io.IOException;
import java.io.InputStream;

/**
 * The Info.plist of an iOS or tvOS package, started from the platform's template
 * (resource Info-&lt;platform&gt;.plist beside this class).
 */
public class IPAInfoPlist extends Plist
{
    private IPAInfoPlist(InputStream template) throws IOException
    {
        super(template);
    }

    /** @param platform "iOS" or "tvOS" */
    public static IPAInfoPlist newTemplate(String platform) throws IOException
    {
        String name = "Info-" + platform + ".plist";
        InputStream in = IPAInfoPlist.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException("Missing Info.plist template " + name);
        try
        {
            return new IPAInfoPlist(in);
        }
        finally
        {
            in.close();
        }
    }
}
