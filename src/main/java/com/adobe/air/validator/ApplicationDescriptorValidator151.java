package com.adobe.air.validator;

/**
 * Namespace 1.5.1: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator151 extends ApplicationDescriptorValidator15
{
}
