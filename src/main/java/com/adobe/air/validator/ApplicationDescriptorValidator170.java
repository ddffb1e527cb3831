package com.adobe.air.validator;

/**
 * Namespace 17.0: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator170 extends ApplicationDescriptorValidator160
{
}
