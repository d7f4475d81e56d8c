/*
 * Names the two sources, each constant carrying its own name as text.
 */
package com.syratec.core.db.data;

public enum SourceType {
    SCC_MAIN("SCC_MAIN"),
    SCC_CUSTOMER("SCC_CUSTOMER");

    private final String text;

    private SourceType(final String text) {
        this.text = text;
    }
    /**
     * Only exact, case-sensitive names map to their constant; any other string yields SCC_MAIN,
     * and a null type throws NullPointerException from the string switch.
     */
    public static SourceType get(String type){
        switch (type){
            case  "SCC_MAIN": return SCC_MAIN;
            case  "SCC_CUSTOMER": return SCC_CUSTOMER;
            default: return SCC_MAIN;
        }
    }
}
