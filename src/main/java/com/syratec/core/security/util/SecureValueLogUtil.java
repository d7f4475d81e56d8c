/*
 * Masks values for logs, showing only whether the value was null.
 */
package com.syratec.core.security.util;

public class SecureValueLogUtil {

    private SecureValueLogUtil() {
    }

    public static String getSecuredView(String value) {
        return value != null ? "#####" : "null";
    }
}
