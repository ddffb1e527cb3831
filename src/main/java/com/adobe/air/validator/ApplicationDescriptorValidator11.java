package com.adobe.air.validator;

/**
 * Namespace 1.1: reads what the namespace before it reads.
 */
public class ApplicationDescriptorValidator11 extends ApplicationDescriptorValidator10
{
}
