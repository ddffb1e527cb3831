/*
 * Adds three Android readers to namespace 3.4: two flags returned as Boolean, and the TV banner
 * path as text.
 */
package com.adobe.air.validator;

/**
 * Namespace 3.5: Android video and TV settings.
 */
public class ApplicationDescriptorValidator35 extends ApplicationDescriptorValidator34
{
    public Boolean androidContainsVideo()
    {
        return bool("android/containsVideo");
    }

    public Boolean supportsAndroidTV()
    {
        return bool("android/supportsAndroidTV");
    }

    public String androidTVBanner()
    {
        return text("android/androidTVBanner");
    }
}
