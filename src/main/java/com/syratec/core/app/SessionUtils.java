/*
 * Static shortcuts that read the user principal, its fields or the token id from the session that
 * SessionHolder has bound to the current thread.
 */
package com.syratec.core.app;

import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.data.UserPrincipal;

public class SessionUtils {


    private SessionUtils() {
    }

    public static UserPrincipal getUser() {
        Session s = SessionHolder.getSession();
        return (s != null) ? s.getUser() : null;
    }

    public static long getUserId() {
        UserPrincipal userPrincipal = getUser();
        // Unlike getUser, a missing session is an error here: F9RuntimeException with code 401.
        if (null == userPrincipal) {
            throw new F9RuntimeException(401L, "Unauthorized: no session");
        }

        // The principal id is a string and must parse as a long, or NumberFormatException is
        // thrown.
        return Long.parseLong(userPrincipal.getId());
    }

    public static String getUserName() {
        UserPrincipal user = getUser();
        return (user == null)? null : user.getLogin();
    }

    public static String getTokenId() {
        Session s = SessionHolder.getSession();
        return (s == null)? null : s.getTokenId();
    }

    public static long getDomainId() {
        // These three read straight from the principal of the bound session; the domain id is the
        // principal's org id.
        return getUser().getOrgId();
    }

    public static long getTenantId() {
        return getUser().getTenantId();
    }

    public static Long getCoreHostId(){
        return getUser().getCoreHostId();
    }

}
