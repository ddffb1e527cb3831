package com.adobe.air.validator;

/**
 * Namespace 27.0: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator270 extends ApplicationDescriptorValidator260
{
}
