package com.adobe.air.validator;

/**
 * Namespace 3.0: Android color depth.
 */
public class ApplicationDescriptorValidator30 extends ApplicationDescriptorValidator27
{
    public static final String COLOR_32_BIT = "32bit";

    /**
     * @return the color depth, "16bit" when absent
     */
    public String androidColorDepth()
    {
        String value = text("android/colorDepth");
        return (value == null) ? "16bit" : value;
    }
}
