/*
 * Read preferences used when asking for a connection, each carrying its own name as text;
 * EntityIdFactory always asks for PRIMARY.
 */
package com.syratec.core.db.data;

public enum ReadPreference {
    PRIMARY("PRIMARY"),
    PRIMARY_PREFERRED("PRIMARY_PREFERRED"),
    SECONDARY("SECONDARY"),
    SECONDARY_PREFERRED("SECONDARY_PREFERRED");

    public final String text;

    private ReadPreference(final String text) {
        this.text = text;
    }
    public String getText() {
        return text;
    }
}
