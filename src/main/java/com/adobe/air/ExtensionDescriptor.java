package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.air.validator.ExtensionDescriptorValidator;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The descriptor of a native extension (extension.xml). Its namespaces are those of the
 * application descriptor from 2.5 on with "extension" in place of "application", and each has the
 * API level of its application namespace.
 */
public class ExtensionDescriptor extends Descriptor
{
    public ExtensionDescriptor(File f, boolean validate) throws DescriptorValidationException
    {
        super(f, validate);
    }

    public ExtensionDescriptor(InputStream in) throws DescriptorValidationException
    {
        super(in, true, ADT.PATH_EXTENSION_DESCRIPTOR);
    }

    public String getNamespaceURI()
    {
        return _document.getDocumentElement().getNamespaceURI();
    }

    /**
     * @return the API level of the extension's namespace, on ApplicationDescriptor's scale
     */
    public int getAPIVersionForExtensionNS()
    {
        return ApplicationDescriptor.GetAPIVersionForNSURI(APPLICATION_NAMESPACES.get(getNamespaceURI()));
    }

    public String id()
    {
        return getValidator().id();
    }

    public List<String> platforms()
    {
        return getValidator().platforms();
    }

    public boolean isApplicationDeployment(String platform)
    {
        return getValidator().isApplicationDeployment(platform);
    }

    public boolean isDeviceDeployment(String platform)
    {
        return getValidator().isDeviceDeployment(platform);
    }

    @Override
    protected ExtensionDescriptorValidator getValidator()
    {
        return (ExtensionDescriptorValidator) _validator;
    }

    @Override
    protected String getValidatorClassNameFromNamespaceUri(String namespaceUri)
    {
        return APPLICATION_NAMESPACES.containsKey(namespaceUri) ? ExtensionDescriptorValidator.class.getName() : null;
    }

    /**
     * Extension namespace to the application namespace of the same version.
     */
    private static final Map<String, String> APPLICATION_NAMESPACES = new HashMap<String, String>();
    static
    {
        for (String ns : new String[] { ApplicationDescriptor.NAMESPACE_2_5, ApplicationDescriptor.NAMESPACE_2_6,
                ApplicationDescriptor.NAMESPACE_2_7, ApplicationDescriptor.NAMESPACE_3_0, ApplicationDescriptor.NAMESPACE_3_1,
                ApplicationDescriptor.NAMESPACE_3_2, ApplicationDescriptor.NAMESPACE_3_3, ApplicationDescriptor.NAMESPACE_3_4,
                ApplicationDescriptor.NAMESPACE_3_5, ApplicationDescriptor.NAMESPACE_3_6, ApplicationDescriptor.NAMESPACE_3_7,
                ApplicationDescriptor.NAMESPACE_3_8, ApplicationDescriptor.NAMESPACE_3_9, ApplicationDescriptor.NAMESPACE_4_0,
                ApplicationDescriptor.NAMESPACE_13_0, ApplicationDescriptor.NAMESPACE_14_0, ApplicationDescriptor.NAMESPACE_15_0,
                ApplicationDescriptor.NAMESPACE_16_0, ApplicationDescriptor.NAMESPACE_17_0, ApplicationDescriptor.NAMESPACE_18_0,
                ApplicationDescriptor.NAMESPACE_19_0, ApplicationDescriptor.NAMESPACE_20_0, ApplicationDescriptor.NAMESPACE_21_0,
                ApplicationDescriptor.NAMESPACE_22_0, ApplicationDescriptor.NAMESPACE_23_0, ApplicationDescriptor.NAMESPACE_24_0,
                ApplicationDescriptor.NAMESPACE_25_0, ApplicationDescriptor.NAMESPACE_26_0, ApplicationDescriptor.NAMESPACE_27_0 })
        {
            APPLICATION_NAMESPACES.put(ns.replace("/application/", "/extension/"), ns);
        }
    }
}
