/*
 * Shortens strings without splitting a UTF-16 surrogate pair and drops surrogate halves that have
 * no partner.
 */
package com.syratec.svc.common;

public class UnicodeUtils {

    private UnicodeUtils() {
    }

    /**
     * Cuts to targetBytesLength chars including the suffix, so "abcdef" with 5 and "..." gives
     * "ab...". If the last kept char is a high surrogate, the cut moves left so the pair is not
     * split.
     */
    public static String trim(String str, int targetBytesLength, String suffix) {
        if (str != null && str.length() > targetBytesLength) {
            if (suffix == null) {
                suffix = "";
            }
            targetBytesLength -= suffix.length();
            while (targetBytesLength > 0 && Character.isHighSurrogate(str.charAt(targetBytesLength - 1))) {
                targetBytesLength--;
            }
            return str.substring(0, targetBytesLength) + suffix;
        }
        return str;
    }

    /*
     * Removes unpaired surrogate characters (ILL-FORMED UTF-16 sequences).
     */
    public static String fixSurrogates(String str) {
        final StringBuilder sb = new StringBuilder();
        final int length = str.length();
        int start = 0;
        for (int i = 0; i < length; i++) {
            final char c = str.charAt(i);
            if ((Character.isLowSurrogate(c) && (i == 0 || !Character.isHighSurrogate(str.charAt(i - 1)))) ||
                    (Character.isHighSurrogate(c) && (i == length - 1 || !Character.isLowSurrogate(str.charAt(i + 1))))) {
                if (start < i) {
                    sb.append(str, start, i);
                }
                start = i + 1;
            }
        }

        if (start == 0) {
            return str;
        }

        if (start < length) {
            sb.append(str, start, length);
        }
        return sb.toString();
    }

}
