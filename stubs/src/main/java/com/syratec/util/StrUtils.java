/*
 * Stand-in for the in-house utility library (com.syratec.util), which was never shipped with
 * these parts.
 */
package com.syratec.util;

import org.apache.commons.lang3.StringUtils;

public final class StrUtils {

    private StrUtils() {
    }

    /**
     * True for null, empty and whitespace-only strings.
     */
    public static boolean isBlank(String value) {
        return StringUtils.isBlank(value);
    }
}
