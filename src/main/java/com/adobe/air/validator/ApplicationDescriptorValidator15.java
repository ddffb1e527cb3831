package com.adobe.air.validator;

/**
 * Namespace 1.5: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator15 extends ApplicationDescriptorValidator11
{
}
