/*
 * Function type like java.util.function.Function, but its apply may throw a checked exception of
 * type E.
 */
package com.syratec.core.security.service.jwt;

@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Throwable> {
    /**
     * A lambda that throws no checked exception lets the compiler infer E as RuntimeException, so
     * callers need no catch.
     */
    R apply(T t) throws E;
}
