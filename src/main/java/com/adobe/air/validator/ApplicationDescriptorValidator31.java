/*
 * Adds one reader, the raw text of iPhone/Entitlements, to namespace 3.0.
 */
package com.adobe.air.validator;

/**
 * Namespace 3.1: iOS entitlements.
 */
public class ApplicationDescriptorValidator31 extends ApplicationDescriptorValidator30
{
    public String iosEntitlements()
    {
        return text("iPhone/Entitlements");
    }
}
