package com.adobe.air.apk;

import com.adobe.air.ADTOutputStream;
import com.adobe.air.ApplicationDescriptor;

import java.io.IOException;

/**
 * The stream of an Android package.
 */
public class APKOutputStream extends ADTOutputStream
{
    /**
     * @return the packaging configuration, e.g. apk-captive-runtime
     */
    public String getConfigType()
    {
        return ((APKPackager) m_packager).m_configuration;
    }

    @Override
    public void addApplicationDescriptor(ApplicationDescriptor descriptor, boolean sign) throws IOException
    {
        throw new UnsupportedOperationException("-target apk");
    }
}
