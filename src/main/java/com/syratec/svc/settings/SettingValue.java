/*
 * Wraps one string setting value, possibly null, with no setter to change it.
 */
package com.syratec.svc.settings;

public final class SettingValue {
    private String value;

    public SettingValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
