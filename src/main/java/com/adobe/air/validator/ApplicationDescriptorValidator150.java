package com.adobe.air.validator;

/**
 * Namespace 15.0: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator150 extends ApplicationDescriptorValidator140
{
}
