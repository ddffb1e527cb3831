package com.adobe.air.validator;

/**
 * Namespace 14.0: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator140 extends ApplicationDescriptorValidator130
{
}
