/*
 * Packages a desktop application. It writes through AIROutputStream, which stores the descriptor
 * at its fixed path, and it picks the mimetype from m_sign. That flag is cleared by
 * createIntermediate, giving an .airi.
 */
package com.adobe.air;

import java.io.IOException;

/**
 * Packages a desktop application as a signed .air, or with createIntermediate an unsigned .airi.
 */
public class AIRPackager extends ApplicationPackager
{
    public AIRPackager()
    {
        super("air", "ALL", false, ALLOW_DEVICE_BUNDLED_EXTENSIONS);
    }

    @Override
    protected ADTOutputStream createStream()
    {
        return new AIROutputStream();
    }

    @Override
    protected String getMimetype()
    {
        // createIntermediate sets m_sign to false before createPackage, so an intermediate package
        // gets MIMETYPE_AIRI.
        return m_sign ? ADT.MIMETYPE_AIR : ADT.MIMETYPE_AIRI;
    }

    /**
     * The mimetype entry comes first, then the descriptor.
     */
    @Override
    protected void addSpecialFiles() throws IOException
    {
        // Written before calling super, so the mimetype entry precedes the descriptor.
        getADTStream().addMimeTypeFile(getMimetype(), true);
        super.addSpecialFiles();
    }

    @Override
    protected ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor appDescriptor)
    {
        return new ApplicationDescriptor.ValidationParams(ApplicationDescriptor.NAMESPACE_1_0,
                ApplicationDescriptor.NAMESPACE_2_5,
                new String[] { ApplicationDescriptor.PROFILE_DESKTOP, ApplicationDescriptor.PROFILE_EXTENDED_DESKTOP },
                true, true);
    }
}
