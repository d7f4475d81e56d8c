/*
 * Stand-in for the in-house foundation library (com.syratec.foundation): helpers that run work
 * under an IF9Lock.
 */
package com.syratec.foundation.lock;

import java.util.function.Supplier;

public final class LockUtils {

    private LockUtils() {
    }

    /**
     * Takes the lock or throws IllegalStateException (also when interrupted, with the interrupt
     * flag set again). Returns the same lock.
     */
    public static IF9Lock lockOrThrow(IF9Lock lock) {
        final boolean locked;
        try {
            locked = lock.lock();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for lock " + lock, e);
        }
        if (!locked) {
            throw new IllegalStateException("Could not acquire lock " + lock);
        }
        return lock;
    }

    public static void doUnderLock(IF9Lock lock, Runnable action) {
        lockOrThrow(lock);
        try {
            action.run();
        }
        finally {
            lock.unlock();
        }
    }

    public static <T> T executeUnderLock(IF9Lock lock, Supplier<T> action) {
        lockOrThrow(lock);
        try {
            return action.get();
        }
        finally {
            lock.unlock();
        }
    }
}
