package com.syratec.svc.base.annotations;

/**
 * Annotation used to provide special information for parameter.
 * 
 */
public @interface ParamAnnotation
{
   public abstract String name();
}
