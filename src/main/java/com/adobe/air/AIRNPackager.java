package com.adobe.air;

/**
 * Packages an application that may use native extensions bundled with it, as a signed .airn;
 * createIntermediate still gives an .airi.
 */
public class AIRNPackager extends AIRPackager
{
    public AIRNPackager()
    {
        setAllowAppBundledExtensions(ALLOW_APP_BUNDLED_EXTENSIONS);
    }

    @Override
    protected String getMimetype()
    {
        return m_sign ? ADT.MIMETYPE_AIRN : ADT.MIMETYPE_AIRI;
    }
}
