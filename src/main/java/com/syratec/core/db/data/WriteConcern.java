/*
 * Write concern options, each with its own name as text; none of the classes here refer to it.
 */
package com.syratec.core.db.data;

public enum  WriteConcern {
    ACKNOWLEDGED("ACKNOWLEDGED"),
    UNACKNOWLEDGED("UNACKNOWLEDGED"),
    REPLICA_ACKNOWLEDGED("REPLICA_ACKNOWLEDGED"),
    JOURNALED("JOURNALED");

    public final String text;

    private WriteConcern(final String text) {
        this.text = text;
    }
    public String getText() {
        return text;
    }
}
