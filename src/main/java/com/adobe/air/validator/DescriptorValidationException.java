package com.adobe.air.validator;

import com.adobe.air.InvalidInputException;
import com.adobe.air.Message;

/**
 * An application or extension descriptor failed validation. ADT prints the message on standard
 * output and exits with code 12.
 */
public class DescriptorValidationException extends InvalidInputException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the validation message; its text (toString) becomes this exception's message
     */
    public DescriptorValidationException(Message message)
    {
        super(String.valueOf(message));
    }
}
