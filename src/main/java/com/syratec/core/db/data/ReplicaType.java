/*
 * Role of the store an EntityConfig points at, each constant carrying its own name as text.
 */
package com.syratec.core.db.data;

public enum ReplicaType {
    PRIMARY("PRIMARY"), SECONDARY("SECONDARY"), CACHE("CACHE");

    public final String text;

    private ReplicaType(final String text) {
        this.text = text;
    }
    public String getText() {
        return text;
    }
}
