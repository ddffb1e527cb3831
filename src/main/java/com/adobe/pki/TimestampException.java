package com.adobe.pki;

import java.io.IOException;

/**
 * A time stamp could not be obtained from the time-stamp authority. ADT exits with code 10.
 */
public class TimestampException extends IOException
{
    private static final long serialVersionUID = 1L;

    public TimestampException(String message)
    {
        super(message);
    }
}
