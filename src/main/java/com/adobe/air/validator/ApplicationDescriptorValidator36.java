package com.adobe.air.validator;

import org.w3c.dom.Element;

/**
 * Namespace 3.6: display resolutions for macOS, and iOS devices excluded from the iOS one.
 */
public class ApplicationDescriptorValidator36 extends ApplicationDescriptorValidator35
{
    public String osxDisplayMode()
    {
        return text("initialWindow/requestedDisplayResolution");
    }

    /**
     * @return the excludeDevices attribute of the iOS display resolution, or null
     */
    public String iosDisplayModeExcludedDevices()
    {
        Element e = element("iPhone/requestedDisplayResolution");
        return (e == null || !e.hasAttribute("excludeDevices")) ? null : e.getAttribute("excludeDevices");
    }
}
