/*
 * Enumerates launch kinds, each tied to a fixed int code, with helpers that test a raw code
 * against a set of kinds and print codes.
 */
package com.syratec.core.security.service;

public enum UserLaunchType {
    UserLogin(0),
    TopicConnection(1),
    Reconnect(2),
    WebAdmin(3),
    wsProviderAuth(4);

    private int value;

    UserLaunchType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Matches by code, so isIn(3, WebAdmin) is true, and passing no types gives false.
     */
    public static boolean isIn(final int type, final UserLaunchType... types) {
        for (UserLaunchType aType : types) {
            if (aType.value == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * (UserLogin, WebAdmin) gives "0, 3", and a null or empty array gives "null".
     */
    public static String typesToString(UserLaunchType... types) {
        String NO_TYPES = "null";

        if (types == null) {
            return NO_TYPES;
        }

        StringBuilder result = new StringBuilder(types.length * 4);
        for (UserLaunchType type : types) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(type.value);
        }
        return result.length() > 0
                ? result.toString()
                : NO_TYPES;
    }
}
