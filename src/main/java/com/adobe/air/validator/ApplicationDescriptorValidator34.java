package com.adobe.air.validator;

/**
 * Namespace 3.4: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator34 extends ApplicationDescriptorValidator33
{
}
