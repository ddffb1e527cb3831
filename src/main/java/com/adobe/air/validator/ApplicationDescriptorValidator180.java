package com.adobe.air.validator;

/**
 * Namespace 18.0: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator180 extends ApplicationDescriptorValidator170
{
}
