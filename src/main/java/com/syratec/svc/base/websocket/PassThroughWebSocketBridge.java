/*
 * Sends prebuilt message strings straight to a tenant's WebSocket sessions, either to one user or
 * to all sessions on a path, picking the agent path, the supervisor path or both from the given
 * roles. Each publish first rejects missing arguments, then requires the event id to be a key in
 * eventTypes. setEventTypes must therefore be called before publishing. Message ids come from a
 * counter shared by every instance.
 */
package com.syratec.svc.base.websocket;

import com.syratec.core.excp.F9RuntimeException;
import com.syratec.svc.base.event.impl.EventType;
import com.syratec.svc.common.UserRole;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PassThroughWebSocketBridge {
    private static final Logger logger = LogManager.getLogger(PassThroughWebSocketBridge.class);

    private Map<String, EventType> eventTypes = new HashMap<>();
    private static final AtomicLong MESSAGE_ID_FACTORY = new AtomicLong(0L);

    public PassThroughWebSocketBridge() {
        logger.entry("Constructor");
    }

    public void publish(String eventId, String tokenId, Long tenantId, String userId, String message, Set<UserRole> roles) {
        logger.entry("publish", eventId, tokenId, tenantId, userId, message);
        checkIfNotNull(eventId, "eventId");
        checkIfNotNull(tenantId, "orgId");
        checkIfNotNull(userId, "userId");
        checkIfNotNull(message, "message");

        checkEvent(eventId);

        WebSocketSessionManager manager = WebSocketSessionManager.getInstance(tenantId);
        // A user with both roles gets the message on both paths, and each send happens only if the
        // user is connected on that path.
        if (roles.contains(UserRole.AGENT) && manager.isUserWebSocketConnected(userId, "/appsvcs/ws")){
            manager.sendMessage("/appsvcs/ws", message, userId, tokenId);
        }
        if (roles.contains(UserRole.SUPERVISOR) && manager.isUserWebSocketConnected(userId, "/supsvcs/sws")){
            manager.sendMessage("/supsvcs/sws", message, userId, tokenId);
        }
    }

    public void publishAll(String eventId, Long tenantId, String message, Set<UserRole> roles) {
        logger.entry("publishAll", eventId, tenantId, message);
        checkIfNotNull(eventId, "eventId");
        checkIfNotNull(tenantId, "orgId");
        checkIfNotNull(message, "message");

        checkEvent(eventId);

        WebSocketSessionManager manager = WebSocketSessionManager.getInstance(tenantId);
        if(roles.contains(UserRole.AGENT)) {
            // Unlike publish, there is no per-user connection check here; the message goes to
            // sendMessageToAll for the path.
            manager.sendMessageToAll("/appsvcs/ws", message);
        }
        if(roles.contains(UserRole.SUPERVISOR)) {
            manager.sendMessageToAll("/supsvcs/sws", message);
        }
    }

    private void checkIfNotNull(String value, String valueName) {
        // Rejects both null and "" values.
        if (StringUtils.isEmpty(value)) {
            throw new F9RuntimeException(1L, "Invalid argument. " + valueName + " can't be null");
        }
    }

    private void checkIfNotNull(Long value, String valueName) {
        if (value == null) {
            throw new F9RuntimeException(1L, "Invalid argument. " + valueName + " can't be null");
        }
    }

    private void checkEvent(String eventId) {
        // Unknown ids fail with a configuration error before any send, and a key mapped to null
        // also counts as unknown.
        if(eventTypes.get(eventId) == null) {
            throw new F9RuntimeException(1L, "Configuration Error, Application received an unknown Event with id " + eventId);
        }
    }

    public Map<String, EventType> getEventTypes() {
        return eventTypes;
    }

    public void setEventTypes(Map<String, EventType> eventTypes) {
        this.eventTypes = eventTypes;
    }

    public String newMessageId() {
        // Returns the counter's value and then increments it, so ids run "0", "1", "2" and so on.
        // Because the counter is static, ids are not repeated across instances in the process.
        return String.valueOf(MESSAGE_ID_FACTORY.getAndIncrement());
    }
}
