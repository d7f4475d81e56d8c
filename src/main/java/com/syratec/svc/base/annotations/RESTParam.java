package com.syratec.svc.base.annotations;

/**
 * Used in ASSURE to define REST param type.
 * 
 */
public @interface RESTParam
{
   public RESTParamEnum value();
}
