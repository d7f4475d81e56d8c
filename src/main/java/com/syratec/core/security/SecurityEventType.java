/*
 * Kinds of login and logout events carried by security event messages.
 */
package com.syratec.core.security;

public enum SecurityEventType {
    Login,
    LoginReissued,
    BeforeLogout,
    BeforeForceLogout,
    BeforeInternalLogout,
    Logout,
    LogoutFromAnotherDC
}
