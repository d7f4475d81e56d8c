/*
 * Receives security events and fans them out to an injected set of ISecurityEventListener beans,
 * choosing the callback from the event type. The logout events look up the Session for the event's
 * token through SecurityService. They bind it to SessionHolder for the whole delivery and clear it
 * afterwards. Login and cross-DC logout events go to listeners with no session bound. status
 * returns a fixed "OK".
 */
package com.syratec.core.security.service.auth.impl;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.security.ISecurityEventListener;
import com.syratec.core.security.SecurityEventMessage;
import com.syratec.core.security.service.SecurityService;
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

    @Resource(name = "appSecurityEventListeners")
    private Set<ISecurityEventListener> listeners;

    @Resource
    private SecurityService securityService;

    @PostConstruct
    public void init() {
        LOG.info("init()");

        if (CollectionUtils.isEmpty(listeners)) {
            LOG.warn("No event listener registered");
        }
    }

    @Override
    public void sendAuthEvent(SecurityEventMessage event) {
        LOG.info("sendAuthEvent(event='<>')", event);

        LOG.trace("received auth event: {}", event);

        // An empty or missing listener set is only logged here; processing goes on, and
        // notifyListeners then skips delivery.
        if (CollectionUtils.isEmpty(listeners)) {
            LOG.trace("no listeners to notify");
        }

        switch (event.getEventType()) {
            case BeforeLogout:
            case BeforeInternalLogout:
            case BeforeForceLogout: {
                notifyWithSession(event.getTokenId(), listener -> listener.onBeforeLogout(event));
            }
            break;
            case Login:
            case LoginReissued: {
                notifyListeners(listener -> listener.onLogin(event));
            }
            break;
            case Logout: {
                notifyWithSession(event.getTokenId(), l -> l.onLogout(event));
            }
            break;
            case LogoutFromAnotherDC: {
                notifyListeners(l -> l.onLogoutFromAnotherDC(event));
            }
            break;
            // Any other event type is logged as an error and dropped without calling any listener.
            default: {
                LOG.error("Unknown event type");
                return;
            }
        }
    }

    /**
     * When no session exists for the token, no listener is called and only a warning is logged.
     * The finally clears SessionHolder even if a listener throws, so the session is not left set
     * after this call.
     */
    private void notifyWithSession(String tokenId, Consumer<ISecurityEventListener> notifier) {
        LOG.debug("notifyWithSession(tokenId='<>', notifier='<>')", tokenId, notifier);

        Session session = securityService.getSession(tokenId);
        if (session != null) {
            try {
                SessionHolder.setSession(session);
                notifyListeners(notifier);
            } finally {
                SessionHolder.clearSession();
            }
        } else {
            LOG.warn("No session found for token: {} by expected it exists", tokenId);
        }
    }

    private void notifyListeners(Consumer<ISecurityEventListener> notifier) {
        LOG.debug("notifyListeners(notifier='<>')", notifier);

        if(CollectionUtils.isNotEmpty(listeners)) {
            // Listeners are called one after another in the set's iteration order. An exception
            // from one skips the rest and propagates to the caller of sendAuthEvent.
            listeners.forEach(notifier::accept);
        }
    }

    @Override
    public String status() {
        LOG.info("status()");

        return (String) LOG.infoExit("status returns '<>'", "OK");
    }
}
