package com.adobe.air.validator;

/**
 * Namespace 3.9: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator39 extends ApplicationDescriptorValidator38
{
}
