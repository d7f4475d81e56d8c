/*
 * Stand-in for the in-house foundation library (com.syratec.foundation), which was never shipped
 * with these parts: the shared database access built from its config. These parts only build it,
 * so the stand-in just keeps the config it was given.
 */
package com.syratec.foundation.db;

public class F9DBAccess {

    private final F9DBAccessConfig config;

    public F9DBAccess(F9DBAccessConfig config) {
        this.config = config;
    }
}
