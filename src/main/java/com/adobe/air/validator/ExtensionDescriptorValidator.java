/*
 * Every query starts from platformElements, which returns the platform children of the platforms
 * element, and narrows step by step: first platform with the matching name attribute, then its
 * first applicationDeployment child, then that child's first element of the wanted name. A missing
 * step at any level yields null, false or an empty list rather than an exception. validate applies
 * these same lookups and reports through addError, so only its first failing check becomes the
 * descriptor's error.
 */
package com.adobe.air.validator;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The validator of every extension descriptor namespace: it reads the id, the version and the
 * platforms, each with either an applicationDeployment (the extension is bundled with the
 * application; a native platform names its native library and initializer) or a
 * deviceDeployment (the extension is installed on the device).
 */
public class ExtensionDescriptorValidator extends DescriptorValidator
{
    @Override
    public void validate()
    {
        // text trims, so an id holding only whitespace counts as empty too.
        if (id() == null || id().isEmpty())
        {
            addError(103, "id");
        }
        // Only presence is checked; an empty versionNumber element gives "" and passes.
        if (versionNumber() == null)
        {
            addError(103, "versionNumber");
        }
        if (platforms().isEmpty())
        {
            addError(103, "platforms/platform");
        }
        for (Element platform : platformElements())
        {
            // getAttribute returns "" when the attribute is absent, which the next check catches.
            String name = platform.getAttribute("name");
            // Looked up by name, so with two platforms of the same name both are judged by the
            // first one's applicationDeployment.
            Element deployment = applicationDeployment(name);
            if (name.isEmpty())
            {
                addError(103, "platform name");
            }
            else if (deployment == null && children(platform, "deviceDeployment").isEmpty())
            {
                addError(103, "applicationDeployment");
            }
            else if (deployment != null && !name.equals("default")
                    && (nativeLibrary(name) == null || initializer(name) == null))
            {
                addError(103, "nativeLibrary and initializer of platform " + name);
            }
        }
    }

    public String id()
    {
        return text("id");
    }

    public String versionNumber()
    {
        return text("versionNumber");
    }

    /**
     * @return the platform names, in document order
     */
    public List<String> platforms()
    {
        List<String> names = new ArrayList<String>();
        for (Element platform : platformElements())
        {
            // An unnamed platform contributes "", so the list has one entry per platform element.
            names.add(platform.getAttribute("name"));
        }
        return names;
    }

    public boolean isApplicationDeployment(String platform)
    {
        return applicationDeployment(platform) != null;
    }

    public boolean isDeviceDeployment(String platform)
    {
        Element e = platform(platform);
        return e != null && !children(e, "deviceDeployment").isEmpty();
    }

    /**
     * @return the native library of a platform bundled with the application, or null
     */
    public String nativeLibrary(String platform)
    {
        return deploymentText(platform, "nativeLibrary");
    }

    public String initializer(String platform)
    {
        return deploymentText(platform, "initializer");
    }

    private String deploymentText(String platform, String name)
    {
        Element deployment = applicationDeployment(platform);
        List<Element> found = (deployment == null) ? List.of() : children(deployment, name);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    private Element applicationDeployment(String platform)
    {
        Element e = platform(platform);
        List<Element> found = (e == null) ? List.of() : children(e, "applicationDeployment");
        return found.isEmpty() ? null : found.get(0);
    }

    private Element platform(String name)
    {
        for (Element platform : platformElements())
        {
            if (platform.getAttribute("name").equals(name))
            {
                return platform;
            }
        }
        return null;
    }

    private List<Element> platformElements()
    {
        // Without a platforms element every platform query finds nothing and validate reports
        // "platforms/platform".
        Element platforms = element("platforms");
        return (platforms == null) ? List.of() : children(platforms, "platform");
    }
}
