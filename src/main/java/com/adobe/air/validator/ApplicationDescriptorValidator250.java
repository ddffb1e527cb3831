package com.adobe.air.validator;

/**
 * Namespace 25.0: turning off Android's media codec.
 */
public class ApplicationDescriptorValidator250 extends ApplicationDescriptorValidator240
{
    public Boolean disableMediaCodec()
    {
        return bool("android/disableMediaCodec");
    }
}
