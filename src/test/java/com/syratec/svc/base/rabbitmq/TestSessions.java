/*
 * Builds sessions for tests and serves them through a dynamic proxy of ISecurityService. session()
 * registers each session it builds in the shared static map under its token id. The proxy's
 * getSession answers from that same map, so a test must create its session before the code under
 * test looks it up. The map is a ConcurrentHashMap, so a session stored on the test thread can be
 * read from other threads.
 */
package com.syratec.svc.base.rabbitmq;

import com.syratec.core.app.Session;
import com.syratec.core.security.ISecurityEventMessage;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.data.UserPrincipalBuilder;
import com.syratec.core.security.service.ISecurityService;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test double for the "securityService" bean of the messaging tests: it knows the sessions the
 * test made and answers getSession(tokenId or event) for them; any other call fails.
 */
public class TestSessions {

    /**
     * Keyed by token id. A repeated token id replaces the earlier session, and nothing in this
     * class removes entries.
     */
    static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    public static ISecurityService securityService() {
        return (ISecurityService) Proxy.newProxyInstance(ISecurityService.class.getClassLoader(),
                new Class<?>[]{ISecurityService.class}, (proxy, method, args) -> {
                    // Handles any one-argument getSession. An ISecurityEventMessage is looked up
                    // by its token id, and any other argument is used as the key as it is. An
                    // unknown key gives null.
                    if (method.getName().equals("getSession") && args != null && args.length == 1) {
                        return SESSIONS.get(args[0] instanceof ISecurityEventMessage
                                ? ((ISecurityEventMessage) args[0]).getTokenId() : args[0]);
                    }
                    // Of the Object methods, only toString gets a value; the others return null.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("toString") ? "TestSessions" : null;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    /**
     * Fills a fresh UserPrincipal from the arguments, with the org id also used, as a string, for
     * the domain id. It then stores the session under tokenId, so later getSession(tokenId) calls
     * through the proxy find it.
     */
    public static Session session(String tokenId, String username, long orgId, String userId) {
        UserPrincipal user = new UserPrincipalBuilder().build();
        user.setTokenId(tokenId);
        user.setUsername(username);
        user.setName(username);
        user.setOrgId(orgId);
        user.setId(userId);
        user.setDomainId(String.valueOf(orgId));
        Session session = Session.SessionBuilder.build(tokenId);
        session.setUserPrincipal(user);
        SESSIONS.put(tokenId, session);
        return session;
    }
}
