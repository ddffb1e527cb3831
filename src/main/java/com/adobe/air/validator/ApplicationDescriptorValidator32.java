package com.adobe.air.validator;

import java.util.Arrays;
import java.util.List;

/**
 * Namespace 3.2: depth and stencil buffers, supported languages.
 */
public class ApplicationDescriptorValidator32 extends ApplicationDescriptorValidator31
{
    public Boolean depthAndStencil()
    {
        return bool("initialWindow/depthAndStencil");
    }

    /**
     * @return the listed language codes, or null when the element is absent
     */
    public List<String> supportedLanguages()
    {
        String value = text("supportedLanguages");
        return (value == null) ? null : Arrays.asList(value.split("\\s+"));
    }
}
