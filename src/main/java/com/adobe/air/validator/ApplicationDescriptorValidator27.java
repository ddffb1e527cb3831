package com.adobe.air.validator;

/**
 * Namespace 2.7: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator27 extends ApplicationDescriptorValidator26
{
}
