/*
 * Holds long error codes, user-facing text for many of them, and factories that build
 * F9RuntimeException from a code. Security codes are offsets from 2000 and service codes offsets
 * from 5000, while generic codes reuse HTTP-style numbers such as 400 and 500. The static block
 * fills a HashMap once at class load and publishes it read-only. getMessage looks a code up there
 * and falls back to a generic text, and every factory routes through getMessage, so each exception
 * it builds has a non-null message.
 */
package com.syratec.core.excp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class F9ExceptionCodes {

    /** System level errors */
    public static final long INTERNAL_ERROR = -1L;
    /**
     * WRONG_STATE and INVALID_PARAMETER_VALUE have no entry in messageMap, so getMessage yields
     * "Error Code: 3" or "Error Code: 4".
     */
    public static final long WRONG_STATE = 3l;
    public static final long INVALID_PARAMETER_VALUE = 4l;


    /** Security Exception Codes : Security errors and warnings */
    public static final long BASE_SECURITY_CODE = 2000;
    /**
     * Base for the service block; for example SERVICE_ERROR is 5000 + 3 = 5003 and the lock code
     * is 5000 + 999 = 5999.
     */
    public static final long BASE_SERVICE_CODE = 5000;

    /** Generic errors */
    public static final long NOT_AUTHORIZED = 403;
    public static final long INVALID_CREDENTIALS = 401;
    public static final long F9_RUNTIME_EXCEPTION = 435;
    public static final long INTERNAL_SERVER_ERROR = 500;
    /**
     * No messageMap entry exists for 400, so getMessage(400) returns "Error Code: 400".
     */
    public static final long BAD_REQUEST_ERROR = 400;

    public static final long OBJECT_NOT_FOUND = BASE_SECURITY_CODE + 2;

    /**
     * Top of the security block: 2000 + 23 = 2023, the same value as CANT_GET_DB_CONNECTION, so
     * getMessage on it returns that entry's text.
     */
    public static final long MAX_SECURITY_CODE = BASE_SECURITY_CODE + 23;

    public static final long INVALID_ACCOUNT = BASE_SECURITY_CODE + 3;
    public static final long PASSWORD_EXPIRED = BASE_SECURITY_CODE + 4;
    public static final long ACCOUNT_LOCKED = BASE_SECURITY_CODE + 5;
    public static final long NO_ROLES_ASSIGNED = BASE_SECURITY_CODE + 7;
    public static final long NO_PERMISSIONS_ASSIGNED = BASE_SECURITY_CODE + 8;
    public static final long EXISTING_SESSION_USE_FORCE_LOGIN = BASE_SECURITY_CODE + 9;
    public static final long NO_VALID_APPLICATION_ROLE_ASSIGNED = BASE_SECURITY_CODE + 10;
    public static final long USER_ACCOUNT_NOT_ACTIVE = BASE_SECURITY_CODE + 11;
    /**
     * USER_PWD_EXPIRED through USER_SECURITY_QUESTION_CHANGE_NEEDED (2012 to 2014) are not put in
     * messageMap and fall back to the "Error Code: " text.
     */
    public static final long USER_PWD_EXPIRED = BASE_SECURITY_CODE + 12;
    public static final long USER_PWD_CHANGE_NEEDED = BASE_SECURITY_CODE + 13;
    public static final long USER_SECURITY_QUESTION_CHANGE_NEEDED = BASE_SECURITY_CODE + 14;
    public static final long EXISTING_SESSION_ON_ACTIVE_CALL = BASE_SECURITY_CODE + 15;
    public static final long CAN_NOT_RUN_WEB_CLIENT = BASE_SECURITY_CODE + 16;
    public static final long CAN_NOT_RUN_WEB_CLIENT_RUN_JAVA_AGENT = BASE_SECURITY_CODE + 17;
    public static final long FREEDOM_NOT_ENABLED = BASE_SECURITY_CODE + 18;
    public static final long AGENT_APP_CONCURRENCY_EXCEEDED = BASE_SECURITY_CODE + 19;
    public static final long SAML_AUTH_FAILED = BASE_SECURITY_CODE + 20;
    public static final long CONTINUOUS_LOGIN_FAILED = BASE_SECURITY_CODE + 21;
    public static final long WARN_INVALID_REQUEST_ADDRESS = BASE_SECURITY_CODE + 22;
    public static final long CANT_GET_DB_CONNECTION = BASE_SECURITY_CODE + 23;


    /** Service errors */

    /** Distributed Lock errors */
    public static final long UNABLE_TO_ACQUIRE_DISTRIBUTED_LOCK = BASE_SERVICE_CODE + 999;

    public static final long SERVICE_MIGRATED_RETRY_REQUEST = BASE_SERVICE_CODE + 1;
    public static final long SERVICE_UNAVAILABLE = BASE_SERVICE_CODE + 2;
    public static final long SERVICE_ERROR = BASE_SERVICE_CODE + 3;
    public static final long RABBIT_MQ_ERROR = BASE_SERVICE_CODE + 4;


    /**
     * Code-to-text table assigned once in the static block; being unmodifiable, any put or remove
     * on it throws UnsupportedOperationException.
     */
    public static final Map<Long, String> messageMap;

    /**
     * Private, so the class is never instantiated; callers use only the constants and static
     * methods.
     */
    private F9ExceptionCodes() {}

    static {
        // Keys are autoboxed Long values; each code is put once, so no entry overwrites another.
        Map<Long, String> map = new HashMap<>();
        map.put(OBJECT_NOT_FOUND, "Object cannot be found");
        map.put(INVALID_ACCOUNT, "Invalid account");
        map.put(PASSWORD_EXPIRED, "Password expired");
        map.put(ACCOUNT_LOCKED, "Account locked out");
        map.put(INVALID_CREDENTIALS, "Invalid credentials");
        map.put(NO_ROLES_ASSIGNED, "NO Roles Assigned");
        map.put(NO_PERMISSIONS_ASSIGNED, "NO Permissions Assigned");
        map.put(NOT_AUTHORIZED, "Action not authorized. For example, no permission granted by administrator");

        /** User Authorization errors */
        map.put(EXISTING_SESSION_USE_FORCE_LOGIN, "User already logged-in. Use Force Login to force logout existing session and to create new session.");
        map.put(NO_VALID_APPLICATION_ROLE_ASSIGNED, "Customer has not been assigned a valid application role.");
        map.put(USER_ACCOUNT_NOT_ACTIVE, "Login failed - your account is no longer active");

        /** Distributed lock errors */
        map.put(UNABLE_TO_ACQUIRE_DISTRIBUTED_LOCK,"Unable to acquire Distributed Lock in configured timeout");

        map.put(EXISTING_SESSION_ON_ACTIVE_CALL, "Cannot force logout existing user session. This User is on active call.");
        map.put(CAN_NOT_RUN_WEB_CLIENT, "You are not authorized to use this application. Please contact your system administrator.");
        map.put(CAN_NOT_RUN_WEB_CLIENT_RUN_JAVA_AGENT, "You are authorized to use only Five9 Java applications. Please contact your system administrator.");
        // Shares its text with CAN_NOT_RUN_WEB_CLIENT, so those two codes cannot be told apart by
        // message alone.
        map.put(FREEDOM_NOT_ENABLED, "You are not authorized to use this application. Please contact your system administrator.");
        map.put(AGENT_APP_CONCURRENCY_EXCEEDED, "Maximum number of users exceeded. Please contact your system administrator.");
        map.put(SAML_AUTH_FAILED, "SAML Authorization failied");
        map.put(SERVICE_MIGRATED_RETRY_REQUEST, "Service migrated please retry your request.");

        /** Continuous Login */
        map.put(CONTINUOUS_LOGIN_FAILED, "The user name or password that you provided is incorrect, or the account is locked. "
                + "If you feel that you received this message in error, contact your Five9 administrator.");

        /* Invalid Adderess Warning */
        map.put(WARN_INVALID_REQUEST_ADDRESS, "The IP address for the computer with which you are logging in is not within any trusted IP range. "
                + "Please consult your Five9 administrator.");

        /* Can't get DB connection */
        map.put(CANT_GET_DB_CONNECTION, "Five9 Server Unavailable. If you've confirmed your network is functional, please contact Customer Care at www.support.example/support");

        //Service Errors
        map.put(SERVICE_UNAVAILABLE, "The service attempting to be accessed is currently unavailable. Please consult your Five9 administrator.");
        map.put(SERVICE_ERROR, "The service attempting to be accessed has encountered an error. Please consult your Five9 administrator.");
        map.put(RABBIT_MQ_ERROR, "RabbitMQ service attempting to be accessed has encountered an error. Please consult your Five9 administrator.");

        //Server Errors
        map.put(INTERNAL_SERVER_ERROR, "Internal Server Error");
        map.put(F9_RUNTIME_EXCEPTION, "Unknown Runtime Error");

        // Wrapping comes after every put because the read-only view rejects writes; the HashMap
        // itself stays reachable only through this view.
        messageMap = Collections.unmodifiableMap(map);

    }

    /**
     * containsKey autoboxes the long to Long to match the keys. Example: 2002 gives "Object cannot
     * be found", while 9999 gives "Error Code: 9999".
     */
    public static final String getMessage(long code) {
        if (messageMap.containsKey(code)) {
            return messageMap.get(code);
        }
        return "Error Code: " + code;
    }

    /**
     * Builds the exception with the mapped message and adds one context entry only when both key
     * and value are non-null; otherwise the context stays null. The constructor used fixes the
     * cause at null.
     */
    public static final F9RuntimeException f9RuntimeException(long code, String key, String value) {
        F9RuntimeException exp = new F9RuntimeException(code, getMessage(code));
        if (key != null && value != null) {
            exp.addContext(key, value);
        }
        return exp;
    }

    /**
     * Same as the three-argument form with no context entry.
     */
    public static final F9RuntimeException f9RuntimeException(long code) {
        return new F9RuntimeException(code, getMessage(code));
    }

    /**
     * Keeps the given cause, and the id is the code passed in rather than the 500 that the
     * cause-only constructor sets.
     */
    public static final F9RuntimeException f9RuntimeException(long code, Throwable cause) {
        return new F9RuntimeException(code, getMessage(code), cause);
    }

}
