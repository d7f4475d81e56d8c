/*
 * Levels a ProfilerConfig can carry as its trace level; each constant's text equals its name.
 */
package com.syratec.core.db.data;

public enum  TraceLevel {
    INFO("INFO"),
    DEBUG("DEBUG"),
    SLOWQUERY("SLOWQUERY"),
    ERROR("ERROR"),
    ALL("ALL");

    public final String text;

    private TraceLevel(final String text) {
        this.text = text;
    }
    public String getText() {
        return text;
    }
}
