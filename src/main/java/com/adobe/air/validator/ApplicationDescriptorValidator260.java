package com.adobe.air.validator;

/**
 * Namespace 26.0: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator260 extends ApplicationDescriptorValidator250
{
}
