package com.adobe.air.ipa;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings of the iOS build that are fixed once per run: the target platform, read from the
 * provisioning profile, and whether bitcode is embedded.
 */
public class IPAUtils
{
    /** Neither "iOS" nor "tvOS": the platform of a run that gave no provisioning profile. */
    private static final String NO_PLATFORM = "none";

    private static final Pattern PLATFORM = Pattern.compile(
            "<key>Platform</key>\\s*<array>\\s*<string>([^<]*)</string>");

    private static String s_targetPlatform = NO_PLATFORM;
    private static String s_embedBitcode = "no";
    private static boolean s_embedBitcodeNotPresent = false;

    /**
     * Reads the platform from a provisioning profile: "tvOS" when its Platform array starts with
     * tvOS, else "iOS". A folder, a missing or an unreadable file gives NO_PLATFORM.
     */
    public static void setTargetPlatform(File profile)
    {
        s_targetPlatform = NO_PLATFORM;
        if (profile == null || !profile.isFile())
            return;
        try
        {
            // The profile is a signed container with the plist inside as plain text.
            String text = new String(Files.readAllBytes(profile.toPath()), StandardCharsets.ISO_8859_1);
            Matcher m = PLATFORM.matcher(text);
            s_targetPlatform = m.find() && m.group(1).equals("tvOS") ? "tvOS" : "iOS";
        }
        catch (IOException e)
        {
            // Left at NO_PLATFORM; the IPA stream reports an unreadable profile itself.
        }
    }

    /** "iOS", "tvOS" or NO_PLATFORM; never null. */
    public static String getTargetPlatform()
    {
        return s_targetPlatform;
    }

    /** "yes" or "no"; "no" by default. */
    public static void setEmbedBitcode(String embed)
    {
        s_embedBitcode = embed;
    }

    public static String getEmbedBitcode()
    {
        return s_embedBitcode;
    }

    /** True when bitcode is on only because the target defaults to it (no -embedBitcode given). */
    public static void setEmbedBitcodeNotPresent(boolean notPresent)
    {
        s_embedBitcodeNotPresent = notPresent;
    }

    public static boolean getEmbedBitcodeNotPresent()
    {
        return s_embedBitcodeNotPresent;
    }
}
