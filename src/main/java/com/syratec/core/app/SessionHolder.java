/*
 * Keeps the current Session per thread in a ThreadLocal. Setting a session also points the logger
 * context, Spring Security's SecurityContextHolder and OrgContext at that session's data; passing
 * null, or calling clearContext, resets all of them.
 */
package com.syratec.core.app;

import com.syratec.core.app.logger.LoggerContextInjector;

import org.springframework.security.core.context.SecurityContextHolder;

public class SessionHolder {

    private static final ThreadLocal<Session> sessionHolder = new ThreadLocal<Session>();

    public static Session getSession() {
        return sessionHolder.get();
    }

    public static void setSession(Session ctx) {
        if (ctx != null) {
            sessionHolder.set(ctx);
            ctx.injectLoggerContext();

            SecurityContextHolder.getContext().setAuthentication(ctx.getUser());

            OrgContext.setContext(ctx.getOrgId());
        } else
            clearContext();
    }

    public static void clearContext() {
        clearSession();
        ExecutionContext.clearContext();
        OrgContext.clearContext();
        LoggerContextInjector.clearContext();
        SecurityContextHolder.clearContext();
    }

    public static void clearSession() {
        // Clears only the thread-local session; the other contexts stay set.
        sessionHolder.set(null);
    }
}
