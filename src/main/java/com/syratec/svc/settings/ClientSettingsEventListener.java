/*
 * Applies configuration-change events for client settings by calling the settings helper's
 * invalidate-and-update methods, then pushes the resulting log-level map to users connected over
 * websockets. onConfigurationChanged checks the clientLogLevel, accessToken and proxyURL fields
 * independently. A log-level change is routed by the event's resource to user, global or domain
 * handling; each of these updates the helper first and then sends. User handling finds a session
 * either on the current thread or through the security service. Each send builds a non-broadcast
 * EventContext addressed to one user and publishes the JSON settings map locally through the
 * bridge.
 */
package com.syratec.svc.settings;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.service.SecurityService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.context.EventContext;
import com.syratec.svc.base.mgmt.event.Event;
import com.syratec.svc.base.mgmt.event.Field;
import com.syratec.svc.base.mgmt.event.IConfigurationListener;
import com.syratec.svc.base.util.Utils;
import com.syratec.svc.base.websocket.WebSocketBridge;
import com.syratec.svc.base.websocket.WebSocketSessionManager;
import com.syratec.svc.common.UserRole;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;

public class ClientSettingsEventListener implements IConfigurationListener {

    private static final ILogger LOG = Log4jLogger.build(ClientSettingsEventListener.class);

    @Resource(name = "clientSettingsServiceHelper")
    private ClientSettingsServiceHelper clientSettingsServiceHelper;

    @Resource
    private WebSocketBridge webSocketBridge;

    /**
     * Injected optionally, so the context can start without a WebSocketSessionManager bean;
     * lookups below use the static per-domain getInstance.
     */
    @Autowired(required = false)
    private WebSocketSessionManager webSocketSessionManager;

    @Resource
    private SecurityService securityService;

    @Override
    public void onConfigurationChanged(Event event) {
        LOG.info("onConfigurationChanged(event='<>')", event);

        Optional<Field> clientLogLevelField = event.getField("clientLogLevel");
        Optional<Field> accessTokenField = event.getField("accessToken");
        Optional<Field> proxyURLField = event.getField("proxyURL");
        // Any exception from a handler is logged and swallowed, so it never reaches the event
        // source. It also skips the fields after it: if log-level handling throws, the token and
        // proxy changes are not applied for this event.
        try {
            if (clientLogLevelField.isPresent()) {
                handleLogLevelChanges(event, clientLogLevelField);
            }
            if(accessTokenField.isPresent()) {
                handleLoggingProjectAccessToken(accessTokenField);
            }
            if(proxyURLField.isPresent()) {
                handleLoggingProjectProxyUrl(proxyURLField);
            }
        } catch (Exception e) {
            LOG.catching(e);
        }
    }

    private void handleLogLevelChanges(Event event, Optional<Field> clientLogLevelField) {
        LOG.info("client settings event:{} ", event);
        // Resources other than user, config and domain are ignored. A null resource makes the
        // string switch throw NullPointerException, which onConfigurationChanged catches.
        switch(event.getResource()) {
            case "user":
                handleClientLogLevelUserEvent(event.getResourceId(), clientLogLevelField);
                break;
            case "config":
                handleGlobalLevelChangeEvent(clientLogLevelField);
                break;
            case "domain":
                handleDomainLevelChangeEvent(event.getResourceId(), clientLogLevelField);
                break;
        }
    }

    private void handleLoggingProjectAccessToken(Optional<Field> updatedField) {
        LOG.info("received logging project access token event ");
        // The helper receives the new value first and then the old one; get() cannot fail because
        // the caller checked presence.
        clientSettingsServiceHelper.invalidateAndUpdateAccessToken(updatedField.get().getNewValue(), updatedField.get().getOldValue());
    }

    private void handleLoggingProjectProxyUrl(Optional<Field> updatedField) {
        LOG.info("received logging project proxyURL event ");
        clientSettingsServiceHelper.invalidateAndUpdateProxyUrl(updatedField.get().getNewValue(), updatedField.get().getOldValue());
    }

    private void handleClientLogLevelUserEvent(String userId, Optional<Field> clientLogLevelField) {
        String newLogLevel = clientLogLevelField.get().getNewValue();
        LOG.info("client log level change {} for user Id:{} ", newLogLevel, userId);

        clientSettingsServiceHelper.invalidateAndUpdateUserLogLevel(userId, newLogLevel);

        Session session = SessionHolder.getSession();
        // A session bound to this thread that belongs to a different user is discarded, so the
        // user's own session is looked up instead.
        if (session != null && !userId.equals(session.getUser().getId())) {
            session = null;
        }

        /*
         * No session on this thread for this user; look it up by the user's name.
         */
        if (session == null) {
            // The username is needed because sessions are looked up by name; without one, nothing
            // is sent to this user.
            String userName = securityService.getUsernameById(null, userId);
            if (userName == null || userName.isEmpty()) {
                LOG.info("userName is not found in store for userId:{} ", userId);
                return;
            }
            session = securityService.getSessionByUsername(userName);
        }

        if (session != null) {
            String domainId = session.getUser().getDomainId();
            if (domainId == null || domainId.isEmpty()) {
                LOG.warn("domain Id is not found in session for userId:{} ", userId);
                return;
            }
            UserPrincipal user = session.getUser();
            // A non-numeric domain id makes parseLong throw NumberFormatException, which
            // onConfigurationChanged logs.
            WebSocketSessionManager manager = WebSocketSessionManager.getInstance(Long.parseLong(domainId));
            if (manager != null && manager.isUserConnected(user.getUsername())) {
                Map<String, String> logLevel = clientSettingsServiceHelper.getLogLevelSettings(user.getDomainId(), user.getId());
                // The agent endpoint is checked first. A user connected on both endpoints receives
                // the update only on /appsvcs/ws.
                if (manager.isUserWebSocketConnected(user.getUsername(), "/appsvcs/ws")) {
                    sendClientLogLevel(Long.parseLong(domainId), user.getUsername(), user.getId(), logLevel, "/appsvcs/ws");
                } else if (manager.isUserWebSocketConnected(user.getUsername(), "/supsvcs/sws")) {
                    sendClientLogLevel(Long.parseLong(domainId), user.getUsername(), user.getId(), logLevel, "/supsvcs/sws");
                }
            }
        } else {
            LOG.info("session not found for user Id {} ", userId);
            return;
        }
    }

    private void handleGlobalLevelChangeEvent(Optional<Field> clientLogLevelField) {
        String newLogLevel = clientLogLevelField.get().getNewValue();
        LOG.info("global client log level change {} ", newLogLevel);

        clientSettingsServiceHelper.invalidateAndUpdateGlobalLogLevel(newLogLevel);
        // A global change reaches every domain that has a manager instance.
        sendClientLogLevelToAllUsers();
    }

    private void handleDomainLevelChangeEvent(String domainId, Optional<Field> clientLogLevelField) {
        String newLogLevel = clientLogLevelField.get().getNewValue();
        LOG.info("client log level change {} for domain Id:{} ", newLogLevel, domainId);

        clientSettingsServiceHelper.invalidateAndUpdateDomainLogLevel(domainId, newLogLevel);
        // The domain id string is parsed to a number. For example "42" selects the manager for
        // domain 42, and non-numeric input throws.
        sendClientLogLevelToAllUsers(Long.valueOf(Long.parseLong(domainId)));
    }

    private void sendClientLogLevelToAllUsers() {
        // Only the domain id from each instance is used; the one-argument overload fetches the
        // manager again by that id.
        WebSocketSessionManager.iterateInstances((domainId, manager) -> {
            sendClientLogLevelToAllUsers(Long.valueOf(domainId));
        });
    }

    private void sendClientLogLevelToAllUsers(Long domainId) {
        WebSocketSessionManager manager = WebSocketSessionManager.getInstance(domainId.longValue());
        if (manager != null){
            // Each session is handled in its own try block, so one failing user does not stop
            // delivery to the rest. The target domain comes from the user's principal.
            manager.getSessionMap().iterateAllSessionsByAllUrl((url, userName, wsSession) -> {
                if (manager.isUserConnected(userName)) {
                    try {
                        UserPrincipal user = wsSession.getUserPrincipal();
                        // Settings are read back from the helper per user, so each user gets the
                        // values that apply to them after the update.
                        Map<String, String> logLevel = clientSettingsServiceHelper.getLogLevelSettings(user.getDomainId(), user.getId());
                        sendClientLogLevel(Long.parseLong(user.getDomainId()), userName, user.getId(), logLevel, url);
                    } catch (Exception e) {
                        LOG.catching(e);
                    }
                }
            });
        }
    }

    /**
     * Messages use a fixed event id and the reason "UPDATED" and are addressed to one user. The
     * role follows the endpoint: "/appsvcs/ws" gives AGENT and "/supsvcs/sws" gives SUPERVISOR,
     * matched case-insensitively. Any other or null URL leaves the role unset.
     */
    private void sendClientLogLevel(Long domainId, String userName, String userId, Map<String, String> settings, String url) {
        EventContext context = new EventContext();
        context.setBroadCast(false);
        context.setEventId("1030");
        context.setTenantId(String.valueOf(domainId));
        context.setUserName(userName);
        context.setUserId(userId);
        context.setEventReason("UPDATED");
        if (url != null && url.equalsIgnoreCase("/appsvcs/ws")) {
            context.setUserRole(UserRole.AGENT.name());
        } else if (url != null && url.equalsIgnoreCase("/supsvcs/sws")) {
            context.setUserRole(UserRole.SUPERVISOR.name());
        }
        String payLoad = Utils.toJSONString(settings);
        webSocketBridge.publishLocal(context, payLoad);
    }
}
