/*
 * Adds profile and window-setting readers on top of the 1.5.3 namespace. supportedProfiles turns a
 * whitespace-separated list into an insertion-ordered set, and the other getters each read one
 * element under initialWindow or iPhone.
 */
package com.adobe.air.validator;

import com.adobe.air.ApplicationDescriptor;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Namespace 2.0: profiles and the mobile window settings.
 */
public class ApplicationDescriptorValidator20 extends ApplicationDescriptorValidator153
{
    /**
     * @return the listed profiles; every profile when the element is absent
     */
    public Set<String> supportedProfiles()
    {
        String value = text("supportedProfiles");
        if (value == null)
        {
            return new LinkedHashSet<String>(Arrays.asList(ApplicationDescriptor.PROFILE_DESKTOP,
                    ApplicationDescriptor.PROFILE_EXTENDED_DESKTOP, ApplicationDescriptor.PROFILE_MOBILE_DEVICE,
                    ApplicationDescriptor.PROFILE_EXTENDED_MOBILE_DEVICE, ApplicationDescriptor.PROFILE_TV,
                    ApplicationDescriptor.PROFILE_EXTENDED_TV, ApplicationDescriptor.PROFILE_MOBILE_DEVICE_BASE));
        }
        // The split keeps the listed order and drops repeats, so "desktop desktop mobileDevice"
        // gives [desktop, mobileDevice]. An empty value yields a set holding only the empty
        // string.
        return new LinkedHashSet<String>(Arrays.asList(value.split("\\s+")));
    }

    public String aspectRatio()
    {
        return text("initialWindow/aspectRatio");
    }

    /**
     * @return the render mode, "auto" when absent
     */
    public String renderMode()
    {
        String value = text("initialWindow/renderMode");
        // An empty element falls back to auto, the same as a missing one.
        return (value == null || value.isEmpty()) ? "auto" : value;
    }

    public Boolean autoOrients()
    {
        return bool("initialWindow/autoOrients");
    }

    public Boolean fullScreen()
    {
        return bool("initialWindow/fullScreen");
    }

    public String infoAdditions()
    {
        return text("iPhone/InfoAdditions");
    }
}
