/*
 * Stand-in for the in-house utility library (com.syratec.util), which was never shipped with
 * these parts.
 */
package com.syratec.util;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * Throws the given throwable as it is when it is an instance of the type; otherwise returns.
     */
    public static <T extends Throwable> void throwIfInstance(Throwable throwable, Class<T> type) throws T {
        if (type.isInstance(throwable)) {
            throw type.cast(throwable);
        }
    }
}
