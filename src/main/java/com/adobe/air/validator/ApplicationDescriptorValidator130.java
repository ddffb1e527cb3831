package com.adobe.air.validator;

/**
 * Namespace 13.0: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator130 extends ApplicationDescriptorValidator40
{
}
