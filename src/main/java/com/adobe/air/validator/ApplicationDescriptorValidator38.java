package com.adobe.air.validator;

/**
 * Namespace 3.8: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator38 extends ApplicationDescriptorValidator37
{
}
