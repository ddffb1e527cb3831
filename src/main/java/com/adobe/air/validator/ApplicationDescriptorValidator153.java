package com.adobe.air.validator;

/**
 * Namespace 1.5.3: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator153 extends ApplicationDescriptorValidator152
{
}
