/*
 * Stand-in for the in-house contact-center interfaces library (com.syratec.cc), which was never
 * shipped with these parts: which client application a user may run.
 */
package com.syratec.cc.interfaces;

public enum ClientAppType {
    JAVA,
    WEB,
    BOTH
}
