package com.adobe.air.nai;

import com.adobe.air.ADTOutputStream;
import com.adobe.air.AIROutputStream;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.ApplicationPackager;
import com.adobe.air.InvalidInputException;
import com.adobe.ucf.UCF;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Base of the packagers that turn an application into a platform's own installer or bundle.
 */
public abstract class NativePackager extends ApplicationPackager
{
    protected NativePackager(String subtype, String targetPlatform)
    {
        super(subtype, targetPlatform, ALLOW_APP_BUNDLED_EXTENSIONS, ALLOW_DEVICE_BUNDLED_EXTENSIONS);
    }

    /**
     * Signing options for the platform's own signing of the installer.
     */
    public void setNativeSigningOptions(UCF.SigningOptions options)
    {
        m_nativeSigningOptions = options;
    }

    @Override
    protected ADTOutputStream createStream()
    {
        return new AIROutputStream();
    }

    @Override
    protected ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor appDescriptor)
    {
        return new ApplicationDescriptor.ValidationParams(ApplicationDescriptor.NAMESPACE_2_0,
                ApplicationDescriptor.NAMESPACE_3_0,
                new String[] { ApplicationDescriptor.PROFILE_EXTENDED_DESKTOP }, true, true);
    }

    @Override
    public void createPackage() throws GeneralSecurityException, InvalidInputException, IOException
    {
        throw new UnsupportedOperationException("-target native/bundle");
    }

    protected UCF.SigningOptions m_nativeSigningOptions;
}
