package com.adobe.air.validator;

/**
 * Namespace 3.3: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator33 extends ApplicationDescriptorValidator32
{
}
