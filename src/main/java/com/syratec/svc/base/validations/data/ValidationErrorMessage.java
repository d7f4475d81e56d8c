package com.syratec.svc.base.validations.data;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One validation error: its code (the constraint's message template without braces and args),
 * the interpolated message, the args split off the code and the constraint's plain attributes
 * (such as min and max). Built by ValidationErrorMessageMapBuilder.
 */
@XmlRootElement
public class ValidationErrorMessage {

    private String code;

    private String message;

    private String[] args;

    private Map<String, Object> argMap;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String[] getArgs() {
        return args;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    public Map<String, Object> getArgMap() {
        return argMap;
    }

    public void setArgMap(Map<String, Object> argMap) {
        this.argMap = argMap;
    }
}
