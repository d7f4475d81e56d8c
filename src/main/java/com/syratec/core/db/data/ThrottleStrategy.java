/*
 * Options a ThrottleConfig can hold as its strategy; each constant's text is its own name.
 */
package com.syratec.core.db.data;

public enum ThrottleStrategy {
    FAIL_NEW_QUERY("FAIL_NEW_QUERY"),
    QUEUE_SQL_EXECUTION("QUEUE_SQL_EXECUTION"),
    IGNORE("IGNORE");

    private final String text;

    private ThrottleStrategy(final String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
