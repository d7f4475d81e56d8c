package com.syratec.svc.base.annotations;

/**
 * Used in ASSURE to define default value in REST param.
 *
 */
public @interface RESTParamDefault {
    /**
     * The default is always given as text, whatever the parameter's type.
     */
    String value();
}
