/*
 * Functional interface for a no-result action that may throw checked exception type E.
 */
package com.syratec.svc.locks;

@FunctionalInterface
public interface ThrowingRunnable<E extends Throwable> {

    void run() throws E;
}
