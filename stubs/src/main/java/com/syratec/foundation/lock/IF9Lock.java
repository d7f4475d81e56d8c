/*
 * Stand-in for the in-house foundation library (com.syratec.foundation), which was never shipped
 * with these parts: a named lock. lock() waits for the lock and returns false when it could not
 * be had in time; unlock() releases it and does nothing when the calling thread does not hold it.
 */
package com.syratec.foundation.lock;

public interface IF9Lock {

    boolean lock() throws InterruptedException;

    void unlock();
}
