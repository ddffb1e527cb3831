package com.adobe.air.validator;

/**
 * Namespace 22.0: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator220 extends ApplicationDescriptorValidator210
{
}
