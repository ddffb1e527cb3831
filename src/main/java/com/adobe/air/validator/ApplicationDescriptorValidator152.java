package com.adobe.air.validator;

/**
 * Namespace 1.5.2: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator152 extends ApplicationDescriptorValidator151
{
}
