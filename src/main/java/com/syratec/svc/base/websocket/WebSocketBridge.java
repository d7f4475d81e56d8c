/*
 * Routes event data either to the message bus through eventBridge or straight to the web socket
 * sessions held in this process. publish and publishStat both go through publishCommon. It checks
 * the event id against the eventTypes map, stamps the role, user id and a message id onto the
 * caller's context, and hands it to eventBridge. publishLocal picks a URL from the context's role,
 * looks up the per-tenant WebSocketSessionManager, notifies webSocketEventObserverManager when one
 * is set, and then sends either to every session on that URL or only to the context's user.
 * eventTypes must be filled before any publish, or every event id is rejected.
 */
package com.syratec.svc.base.websocket;

import com.syratec.core.app.Session;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.context.EventContext;
import com.syratec.svc.base.event.impl.EventType;
import com.syratec.svc.base.rabbitmq.IEventBridge;
import com.syratec.svc.common.UserRole;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;

public class WebSocketBridge implements IWebSocketBridge {

    private static final ILogger LOG = Log4jLogger.build(WebSocketBridge.class);

    /**
     * Static, so all instances share it; getAndIncrement yields "0", "1", "2" and so on, giving
     * ids that are distinct within one JVM run but start again at 0 after a restart.
     */
    private static final AtomicLong MESSAGE_ID_FACTORY = new AtomicLong(0);

    /**
     * Keyed by event id; the values are never read here, only whether a key exists, and
     * setEventTypes replaces the whole map.
     */
    private Map<String, EventType> eventTypes = new HashMap<>();

    @Resource(name = "eventBridge")
    private IEventBridge eventBridge;

    @Resource
    private ISecurityService securityService;

    @Resource
    private WebSocketEventObserverManager webSocketEventObserverManager;

    /**
     * Builds a message from context and data object and calls <code>IEventBridge</code> implementation to publish it.
     * All statistic events should call #publishStat rather then this method.
     *
     * @param userRole  user role
     * @param context   context
     * @param eventData event data message
     */
    @Override
    public void publish(String userRole, EventContext context, Object eventData) {
        LOG.debug("publish(userRole='<>', context='<>', eventData='<>')", userRole, context, eventData);
        publishCommon(userRole, context, eventData, false);
        LOG.debugExit("publish returns", null);
    }

    @Override
    public void publishStat(EventContext context, Object eventData) {
        LOG.debug("publishStat(context='<>', eventData='<>')", context, eventData);
        // Statistic events always carry the supervisor role, whatever the caller, and go to
        // eventBridge.publishStats instead of publish.
        publishCommon(UserRole.SUPERVISOR.name(), context, eventData, true);
        LOG.debugExit("publishStat returns", null);
    }

    private void publishCommon(String userRole, EventContext context, Object eventData, boolean stat) {
        LOG.trace("publishCommon(userRole='<>', context='<>', eventData='<>', stat='<>')",
                userRole, context, eventData, stat);
        // Both values go into the message, so the caller can tell which of the two was null.
        if (context == null || eventData == null) {
            throw new F9RuntimeException("Invalid Argument. context: " + context + " eventData:" + eventData);
        }

        // Only validates the id; an unknown id throws with code 1 before the context is touched or
        // anything is sent.
        EventType type = eventTypes.get(context.getEventId());
        if (type == null) {
            throw new F9RuntimeException(1L,
                    "Configuration Error, Application received an unknown Event with id " + context.getEventId());
        }
        // The caller's context is changed in place. An existing user id or message id is kept, so
        // republishing the same context reuses its message id.
        context.setUserRole(userRole);
        this.setUserId(context);
        setMessageId(context);

        if (stat) {
            eventBridge.publishStats(context, eventData);
        } else {
            eventBridge.publish(userRole, context, eventData);
        }
        LOG.traceExit("publishCommon returns", null);
    }

    private void setUserId(EventContext context) {
        LOG.trace("setUserId(context='<>')", context);
        String userName = context.getUserName();
        // Looks up a user id only when the context has none and carries a user name; if the
        // session has no user, the id stays null.
        if (context.getUserId() == null && userName != null) {
            Session session = securityService.getSessionByUsername(userName);
            if (session.getUser() != null) {
                context.setUserId(session.getUser().getId());
            }
        }
        LOG.traceExit("setUserId returns", null);
    }

    static void setMessageId(EventContext context) {
        LOG.trace("setMessageId(context='<>')", context);
        // Assigns an id only when one is missing, so a context that passes through here twice
        // still draws just one number from the counter.
        if (context.getMessageId() == null) {
            context.setMessageId(newMessageId());
        }
        LOG.traceExit("setMessageId returns", null);
    }

    private void publishLocalPreferred(final EventContext context, Object eventData,
                                       String url, WebSocketSessionManager manager) {
        LOG.trace("publishLocalPreferred(context='<>', eventData='<>', url='<>', manager='<>')",
                context, eventData, url, manager);
        WebSocketMessage message = new WebSocketMessage();
        message.setContext(context);
        message.setPayLoad(eventData);
        // Observers are told before the send, so they have already seen the event even if the send
        // that follows throws.
        if (webSocketEventObserverManager != null) {
            webSocketEventObserverManager.onEventSent(context, eventData);
        }
        // A broadcast goes to every session on the URL; otherwise only the sessions of
        // context.getUserName() receive it.
        if (context.isBroadCast()) {
            manager.sendMessageToAll(url, message);
        } else {
            manager.sendMessage(url, message, context.getUserName());
        }
        LOG.traceExit("publishLocalPreferred returns", null);
    }

    @Override
    public void publishLocal(EventContext context, Object eventData) {
        LOG.debug("publishLocal(context='<>', eventData='<>')", context, eventData);
        String url = null;
        if (StringUtils.isNotBlank(context.getUserRole())) {
            // Example: role "SUPERVISOR" gives "/supsvcs/sws" and any other non-blank role, such
            // as "AGENT", gives "/appsvcs/ws"; a null or blank role leaves url null, so nothing is
            // sent.
            url = context.getUserRole().equals(UserRole.SUPERVISOR.name()) ? "/supsvcs/sws" : "/appsvcs/ws";
        }
        publishLocal(context, eventData, url);
    }

    @Override
    public void publishLocal(final EventContext context, Object eventData, String url) {
        LOG.debug("publishLocal(context='<>', eventData='<>', url='<>')", context, eventData, url);
        // The tenant id must be a numeric string, or Long.valueOf throws NumberFormatException; it
        // selects the session manager for that organization.
        long orgId = Long.valueOf(context.getTenantId());
        WebSocketSessionManager manager = WebSocketSessionManager.getInstance(orgId);
        setMessageId(context);
        EventType type = eventTypes.get(context.getEventId());
        if (type == null) {
            throw new F9RuntimeException(1L,
                    "Configuration Error, Application received an unknown Event with id " + context.getEventId());
        }

        // A blank URL only logs an error and returns, with no exception, no send and no observer
        // call.
        if (StringUtils.isNotBlank(url)) {
            publishLocalPreferred(context, eventData, url, manager);
        } else {
            LOG.error(" URL is unknown skip sending {}", context);
        }
    }

    /**
     * Gets event type map
     *
     * @return map
     */
    public Map<String, EventType> getEventTypes() {
        LOG.debug("getEventTypes()");
        return LOG.debugExit("getEventTypes returns '<>'", eventTypes);
    }

    /**
     * Sets event type map
     *
     * @param eventTypes map
     */
    public void setEventTypes(Map<String, EventType> eventTypes) {
        LOG.debug("setEventTypes(eventTypes='<>')", eventTypes);
        // Stores the caller's map by reference, so the caller's later changes to it take effect
        // here.
        this.eventTypes = eventTypes;
        LOG.debugExit("setEventTypes returns", null);
    }

    /**
     * Generates distinct message id
     *
     * @return message id
     */
    private static String newMessageId() {
        LOG.trace("newMessageId()");
        return LOG.traceExit("newMessageId returns '<>'", String.valueOf(MESSAGE_ID_FACTORY.getAndIncrement()));
    }
    /**
     * Gets event observer holder.
     *
     * @return observer
     */
    public WebSocketEventObserverManager getWebSocketEventObserverManager() {
        LOG.debug("getWebSocketEventObserverManager()");
        return LOG.debugExit("getWebSocketEventObserverManager returns '<>'", webSocketEventObserverManager);
    }

    /**
     * Sets event observer holder.
     *
     * @param webSocketEventObserverManager event observer
     */
    public void setWebSocketEventObserverManager(WebSocketEventObserverManager webSocketEventObserverManager) {
        LOG.debug("setWebSocketEventObserverManager(webSocketEventObserverManager='<>')", webSocketEventObserverManager);
        this.webSocketEventObserverManager = webSocketEventObserverManager;
        LOG.debugExit("setWebSocketEventObserverManager returns", null);
    }

}
