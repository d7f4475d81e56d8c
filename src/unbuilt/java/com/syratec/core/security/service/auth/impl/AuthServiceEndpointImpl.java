/*
 * Receives security events and passes each one to every registered listener, choosing the listener
 * callback by event type. Before-logout and logout events run inside a session context. The
 * session is looked up by the event's token id, placed in SessionHolder while the callbacks run
 * and cleared afterwards; if no session is found, the listeners are skipped with a warning. Login,
 * login-reissued and LogoutFromAnotherDC events go straight to the listeners without that lookup.
 */
package com.syratec.core.security.service.auth.impl;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.security.ISecurityEventListener;
import com.syratec.core.security.SecurityEventMessage;
import com.syratec.core.security.service.SecurityService;
import com.syratec.core.security.service.SessionIdHelper;
import com.syratec.core.security.service.auth.interfaces.IAuthServiceEndpoint;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;

public class AuthServiceEndpointImpl implements IAuthServiceEndpoint {

    private static final ILogger LOG = Log4jLogger.build(AuthServiceEndpointImpl.class);

    /**
     * Listener set injected by bean name. It may be empty or null; events are then still accepted,
     * but no callback runs.
     */
    @Resource(name = "appSecurityEventListeners")
    private Set<ISecurityEventListener> listeners;

    @Resource
    private SecurityService securityService;


    @PostConstruct
    public void init() {
        LOG.info("init()");

        // This is only a warning, and startup continues without listeners.
        if (CollectionUtils.isEmpty(listeners)) {
            LOG.warn("No event listener registered");
        }
    }

    @Override
    public void sendAuthEvent(final SecurityEventMessage event) {
        LOG.info("sendAuthEvent(event='<>')", event);
        LOG.trace("received auth event: {}", event);

        // Logging only: dispatch still proceeds, and for logout types the session lookup still
        // runs even though nothing will be notified.
        if (CollectionUtils.isEmpty(listeners)) {
            LOG.trace("no listeners to notify");
        }

        // Before-logout and logout types need the user's session, so they go through
        // notifyWithSession. An unmatched type is logged as an error and dropped without notifying
        // anyone.
        switch (event.getEventType()) {
            case BeforeForceLogout:
            case BeforeInternalLogout:
            case BeforeLogout:
                notifyWithSession(event.getTokenId(), ((ISecurityEventListener listener)
                        -> listener.onBeforeLogout(event)));
                break;

            case LoginReissued:
            case Login:
                notifyListeners((ISecurityEventListener listener)
                        -> listener.onLogin(event));
                break;

            case Logout:
                notifyWithSession(event.getTokenId(), ((ISecurityEventListener listener)
                        -> listener.onLogout(event)));
                break;
            case LogoutFromAnotherDC:
                notifyListeners(l -> l.onLogoutFromAnotherDC(event));
                break;
            default:
                LOG.error("Unknown event type");
                break;
        }
    }

    //executes notifier in a session context populated with the session found by token id
    private void notifyWithSession(String tokenId, Consumer<ISecurityEventListener> notifier) {
        LOG.debug("notifyWithSession(tokenId='[]', notifier='<>')", tokenId, notifier);

        Session session = securityService.getSession(tokenId);

        // Without a session no listener is called for this event, so apart from the warning the
        // callback is lost.
        if (session != null) {
            try {
                SessionHolder.setSession(session);
                notifyListeners(notifier);
            } finally {
                // Cleared in finally so that a listener that throws cannot leave this session
                // installed in SessionHolder.
                SessionHolder.clearSession();
            }
        } else {
            LOG.warn("No session found for sessionId: {} by expected it exists", SessionIdHelper.getSessionId(tokenId));
        }
    }

    private void notifyListeners(Consumer<ISecurityEventListener> notifier) {
        LOG.debug("notifyListeners(notifier='<>')", notifier);

        if (CollectionUtils.isNotEmpty(listeners)) {
            // Listeners are called in the set's iteration order. An exception from one stops the
            // loop and propagates to the caller of sendAuthEvent.
            listeners.forEach(notifier::accept);
        }
    }

    @Override
    public String status() {
        LOG.info("status()");
        return LOG.infoExit("status returns '<>'", "OK");
    }

}
