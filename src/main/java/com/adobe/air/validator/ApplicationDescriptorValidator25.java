/*
 * Switches the required version element to versionNumber through the versionElement hook, so the
 * inherited required check now looks for it. On top of that check it adds a format check on the
 * number. It also adds readers for the version label, the Android manifest additions and the
 * native extension ids.
 */
package com.adobe.air.validator;

import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Namespace 2.5: versionNumber and versionLabel replace version; native extensions.
 */
public class ApplicationDescriptorValidator25 extends ApplicationDescriptorValidator20
{
    @Override
    public void validate()
    {
        super.validate();
        String number = versionNumber();
        if (number != null && !number.isEmpty() && !number.matches("\\d{1,3}(\\.\\d{1,3}){0,2}"))
        {
            addError(105, "versionNumber");
        }
    }

    @Override
    protected String versionElement()
    {
        return "versionNumber";
    }

    public String versionNumber()
    {
        return text("versionNumber");
    }

    /**
     * @return the version label, "" when absent
     */
    public String versionLabel()
    {
        String value = text("versionLabel");
        return (value == null) ? "" : value;
    }

    public String manifestAdditions()
    {
        return text("android/manifestAdditions");
    }

    /**
     * @return the ids of the native extensions the application uses (empty when none)
     */
    public Set<String> getRequiredExtensions()
    {
        Set<String> ids = new LinkedHashSet<String>();
        Element extensions = element("extensions");
        if (extensions != null)
        {
            for (Element e : children(extensions, "extensionID"))
            {
                // A repeated id appears once, in the order first seen.
                ids.add(e.getTextContent().trim());
            }
        }
        return ids;
    }
}
