/*
 * Stand-in for the in-house contact-center interfaces library (com.syratec.cc), which was never
 * shipped with these parts: one web customization (script and style sheet) of an application.
 */
package com.syratec.cc.interfaces;

public class WebCustomizationValue {

    private final int applicationKey;
    private final boolean enabled;
    private final String jsUrl;
    private final String cssUrl;

    public WebCustomizationValue(int applicationKey, boolean enabled, String jsUrl, String cssUrl) {
        this.applicationKey = applicationKey;
        this.enabled = enabled;
        this.jsUrl = jsUrl;
        this.cssUrl = cssUrl;
    }
}
