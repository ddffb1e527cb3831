package com.adobe.air;

import java.io.IOException;

/**
 * An input file or value the tool cannot use. ADT exits with code 12.
 */
public class InvalidInputException extends IOException
{
    private static final long serialVersionUID = 1L;

    public InvalidInputException(String message)
    {
        super(message);
    }
}
