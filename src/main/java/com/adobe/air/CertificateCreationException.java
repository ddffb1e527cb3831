package com.adobe.air;

import java.io.IOException;

/**
 * The -certificate command could not create or write its certificate. ADT exits with code 11.
 */
public class CertificateCreationException extends IOException
{
    private static final long serialVersionUID = 1L;

    public CertificateCreationException(String message)
    {
        super(message);
    }
}
