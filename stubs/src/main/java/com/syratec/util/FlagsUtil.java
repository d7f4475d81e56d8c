/*
 * Stand-in for the in-house utility library (com.syratec.util), which was never shipped with
 * these parts: bit flags in a long, addressed by bit number (0 = lowest bit).
 */
package com.syratec.util;

public final class FlagsUtil {

    private FlagsUtil() {
    }

    public static boolean isSet(long flags, int bit) {
        return (flags & (1L << bit)) != 0;
    }

    public static boolean isNotSet(long flags, int bit) {
        return !isSet(flags, bit);
    }

    public static long set(long flags, int bit, boolean value) {
        return value ? flags | (1L << bit) : flags & ~(1L << bit);
    }

    /**
     * Unboxes the flag words; a null word becomes 0, a null array an empty one.
     */
    public static long[] castFlags(Long[] flags) {
        if (flags == null) {
            return new long[0];
        }
        final long[] result = new long[flags.length];
        for (int i = 0; i < flags.length; i++) {
            result[i] = flags[i] == null ? 0L : flags[i];
        }
        return result;
    }
}
