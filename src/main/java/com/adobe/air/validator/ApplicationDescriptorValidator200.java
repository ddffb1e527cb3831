package com.adobe.air.validator;

/**
 * Namespace 20.0: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator200 extends ApplicationDescriptorValidator190
{
}
