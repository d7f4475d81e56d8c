/*
 * Names the REST parameter kinds, and toString gives the annotation-style label, so QUERYPARAM
 * prints as QueryParam.
 */
package com.syratec.svc.base.annotations;

public enum RESTParamEnum {
    PATHPARAM("PathParam"),
    QUERYPARAM("QueryParam"),
    HEADERPARAM("HeaderParam");

    private final String text;

    RESTParamEnum(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
