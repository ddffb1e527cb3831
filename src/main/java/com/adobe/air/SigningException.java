package com.adobe.air;

import java.security.GeneralSecurityException;

/**
 * Signing a package or an application bundle failed. ADT treats it as a security failure
 * (exit code 9).
 */
public class SigningException extends GeneralSecurityException
{
    private static final long serialVersionUID = 1L;

    public SigningException(String message)
    {
        super(message);
    }
}
