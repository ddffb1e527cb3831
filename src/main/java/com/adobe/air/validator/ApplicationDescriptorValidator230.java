package com.adobe.air.validator;

/**
 * Namespace 23.0: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator230 extends ApplicationDescriptorValidator220
{
}
