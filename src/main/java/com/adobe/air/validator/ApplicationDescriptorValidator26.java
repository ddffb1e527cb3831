package com.adobe.air.validator;

/**
 * Namespace 2.6: soft keyboard behaviour and the iOS display resolution.
 */
public class ApplicationDescriptorValidator26 extends ApplicationDescriptorValidator25
{
    public String softKeyboardBehavior()
    {
        return text("initialWindow/softKeyboardBehavior");
    }

    public String iosDisplayMode()
    {
        return text("iPhone/requestedDisplayResolution");
    }
}
