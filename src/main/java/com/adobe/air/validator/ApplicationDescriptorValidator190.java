package com.adobe.air.validator;

/**
 * Namespace 19.0: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator190 extends ApplicationDescriptorValidator180
{
}
