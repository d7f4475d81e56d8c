/*
 * Functional interface for a value-producing action that may throw checked exception type E.
 */
package com.syratec.svc.locks;

@FunctionalInterface
public interface ThrowingSupplier<T, E extends Throwable> {

    T get() throws E;
}
