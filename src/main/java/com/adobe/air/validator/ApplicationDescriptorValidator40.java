package com.adobe.air.validator;

/**
 * Namespace 4.0: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator40 extends ApplicationDescriptorValidator39
{
}
