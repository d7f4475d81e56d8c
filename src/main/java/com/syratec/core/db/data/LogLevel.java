/*
 * Fixed set of log levels, each holding its constant name as its text.
 */
package com.syratec.core.db.data;

public enum LogLevel {

    INFO("INFO"),
    DEBUG("DEBUG"),
    TRACE("TRACE"),
    NONE("NONE");

    public final String level;

    private LogLevel(String level) {
        this.level = level;
    }

    public String getText() {
        return this.level;
    }

    /**
     * Always yields DEBUG, the second constant.
     */
    public static LogLevel getDefault(){
        return LogLevel.DEBUG;
    }

}
