/*
 * Enum of int error codes, each returned by getCode; security entries are offsets from 2000, so
 * OBJECT_NOT_FOUND is 2002 and ACCOUNT_LOCKED 2005.
 */
package com.syratec.core.excp;

public enum ExceptionCode implements IExceptionCode {
    BASE_SECURITY_CODE (2000),
    NOT_AUTHORIZED (403),
    INVALID_CREDENTIALS (401),
    /**
     * Enum constants are built in declaration order, so BASE_SECURITY_CODE already exists when
     * later entries read its code.
     */
    OBJECT_NOT_FOUND (BASE_SECURITY_CODE.getCode() + 2),
    INVALID_ACCOUNT (BASE_SECURITY_CODE.getCode() + 3),
    PASSWORD_EXPIRED (BASE_SECURITY_CODE.getCode() + 4),
    ACCOUNT_LOCKED (BASE_SECURITY_CODE.getCode() + 5),
    NO_ROLES_ASSIGNED (BASE_SECURITY_CODE.getCode() + 7),
    NO_PERMISSIONS_ASSIGNED (BASE_SECURITY_CODE.getCode() + 8),
    ;

    private final int code;

    private ExceptionCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
