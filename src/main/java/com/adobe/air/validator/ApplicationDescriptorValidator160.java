package com.adobe.air.validator;

/**
 * Namespace 16.0: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator160 extends ApplicationDescriptorValidator150
{
}
