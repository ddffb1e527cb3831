package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;

import java.io.File;
import java.io.InputStream;

/**
 * The descriptor of a native extension (extension.xml).
 */
public class ExtensionDescriptor extends Descriptor
{
    public ExtensionDescriptor(File f) throws DescriptorValidationException
    {
        super(f, true);
    }

    public ExtensionDescriptor(InputStream in) throws DescriptorValidationException
    {
        super(in, true);
        _descriptorFileName = ADT.PATH_EXTENSION_DESCRIPTOR;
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
        throw new UnsupportedOperationException("extension descriptor namespaces");
    }

    @Override
    protected String getValidatorClassNameFromNamespaceUri(String namespaceUri)
    {
        throw new UnsupportedOperationException("extension descriptor namespaces");
    }
}
