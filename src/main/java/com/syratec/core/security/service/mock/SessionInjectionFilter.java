/*
 * Servlet filter that binds a per-user Session to SessionHolder for the rest of the filter chain.
 * It looks up the session by the authenticated name in the session data store, building and
 * storing a new one if absent. It clears the holder afterwards. It must run after authentication
 * has been placed in the SecurityContextHolder.
 */
package com.syratec.core.security.service.mock;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.data.IDataStore;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.GenericFilterBean;

public class SessionInjectionFilter extends GenericFilterBean {

    private IDataStore sessionDataStore;

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        try {

            // A request with no Authentication throws NullPointerException here. Only IOException
            // and ServletException are caught, but the finally block still runs.
            String username = SecurityContextHolder.getContext().getAuthentication().getName();

            Session session = (Session) sessionDataStore.get(username);

            // First request for this name: a fresh session keyed by the username.
            if (session == null) {
                session = Session.SessionBuilder.build(username);

            }

            SessionHolder.setSession(session);
            // Written back on every request, so a newly built session is kept for the next one.
            sessionDataStore.put(username, session);
            chain.doFilter(request, response);
        } catch (IOException | ServletException e) {
            // The exception is printed and rethrown unchanged, so callers still see the failure.
            e.printStackTrace();
            throw e;
        } finally {
            // Clearing in finally keeps a pooled thread from carrying this user's session into an
            // unrelated request, even when the chain throws.
            SessionHolder.setSession(null);
        }

    }

    public IDataStore getSessionDataStore() {
        return sessionDataStore;
    }

    public void setSessionDataStore(IDataStore sessionDataStore) {
        this.sessionDataStore = sessionDataStore;
    }
}
