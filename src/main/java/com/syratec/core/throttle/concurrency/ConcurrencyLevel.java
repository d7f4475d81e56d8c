/*
 * Chooses which id a lock key is built from: the org id or the user id.
 */
package com.syratec.core.throttle.concurrency;

public enum ConcurrencyLevel {
    ORG,
    USER
}
