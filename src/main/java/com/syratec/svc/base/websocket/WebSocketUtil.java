/*
 * Builds and serializes WebSocketMessage objects and publishes per-user events through the
 * injected WebSocketBridge. The static helpers, serialize and createEventObject, need no instance.
 * sendPong, sendUserEvent and getMaxWebSocketConnectionsPerUser use the injected webSocketBridge
 * and entityUtil, so they need a container-managed instance. sendUserEvent takes the user from the
 * current SessionHolder session, so it works only on a thread that has a session with a user.
 */
package com.syratec.svc.base.websocket;

import com.syratec.core.app.SessionHolder;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.excp.F9ExceptionCodes;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.context.EventContext;

import javax.annotation.Resource;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings("nls")
public class WebSocketUtil {
    
    private static final int DEFAULT_MAX_WEB_SOCKET_CONNECTIONS_PER_USER = 3;
	private static final ILogger LOG = Log4jLogger.build(WebSocketUtil.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Resource
	private WebSocketBridge webSocketBridge;

	@Resource(name = "entityUtil")
	private EntityUtil entityUtil;

	/**
	 * Publishes a personal event with ID 1202 and payload "pong" to the current user under the
	 * given role. It fails the same way sendUserEvent does when there is no session user.
	 */
	public void sendPong(String userRole) {
		LOG.debug("sendPong(userRole='<>')", userRole);
		sendUserEvent(userRole, 1202L, "pong");
		LOG.debugExit("sendPong returns", null);
	}

    /**
     * Writes the whole message, context and payload included, with Jackson. Any failure is
     * rethrown as an unchecked F9RuntimeException, so callers such as WebSocketSession.sendMessage
     * handle no checked exception.
     */
    public static String serialize(WebSocketMessage msg){
        try{
            return MAPPER.writeValueAsString(msg);
        }catch(Exception ex){
            throw (F9RuntimeException)LOG.throwing(new F9RuntimeException("Could not serialize the message.", ex));
        }
    }

	/**
	 * Both short overloads pass to the five-argument form, with the missing eventReason or payLoad
	 * passed as null.
	 */
	public static WebSocketMessage createEventObject(String eventId, String userId, long tenantId, Object payLoad){
		LOG.debug("createEventObject(eventId='<>', userId='<>', tenantId='<>', payLoad='<>')", eventId, userId, tenantId, payLoad);
		return LOG.debugExit("createEventObject returns '<>'", createEventObject(eventId, null, userId, tenantId, payLoad));
	}

	public static WebSocketMessage createEventObject(String eventId, String eventReason, String userId, long tenantId) {
		LOG.debug("createEventObject(eventId='<>', eventReason='<>', userId='<>', tenantId='<>')", eventId, eventReason, userId, tenantId);
		return LOG.debugExit("createEventObject returns '<>'", createEventObject(eventId, eventReason, userId, tenantId, null));
	}

	public static WebSocketMessage createEventObject(String eventId, String eventReason, String userId, long tenantId, Object payLoad){
		LOG.debug("createEventObject(eventId='<>', eventReason='<>', userId='<>', tenantId='<>', payLoad='<>')", eventId, eventReason, userId, tenantId, payLoad);
		EventContext context = new EventContext();
		// Messages built here are never marked broadcast. tenantId is stored as its decimal
		// string, so 42 becomes "42".
		context.setBroadCast(false);
		context.setEventId(eventId);
		context.setUserId(userId);
		context.setTenantId(String.valueOf(tenantId));

		context.setEventReason(eventReason);

		WebSocketMessage message = new WebSocketMessage();
		message.setContext(context);
		message.setPayLoad(payLoad);
		return LOG.debugExit("createEventObject returns '<>'", message);
	}

	public void sendUserEvent(String userRole, long eventId, Object payLoad) {
		LOG.debug("sendUserEvent(userRole='<>', eventId='<>', payLoad='<>')", userRole, eventId, payLoad);
		// Without a session user, nothing is published and the F9 runtime exception for code 401L
		// is thrown.
		if (SessionHolder.getSession() == null || SessionHolder.getSession().getUser() == null) {
			LOG.warn(("UserEvent NOT Sent eventId:" + eventId + " payload:" + payLoad));
			throw F9ExceptionCodes.f9RuntimeException(401L);
		}
		UserPrincipal user = SessionHolder.getSession().getUser();
		
		// The context is built by EventContext.createPersonal from the event ID as a string, the
		// role and the current user, then published through the bridge under that role.
		EventContext context = EventContext.createPersonal(String.valueOf(eventId), null, userRole, user);
		webSocketBridge.publish(userRole, context, payLoad);
		if (LOG.isDebugEnabled()) {
			LOG.debug("UserEvent Sent eventId:" + eventId + " payload:" + payLoad);
		}
		LOG.debugExit("sendUserEvent returns", null);
	}
	
	public int getMaxWebSocketConnectionsPerUser() {
		LOG.debug("getMaxWebSocketConnectionsPerUser()");
	    // Reads the "max.wss.per.user" setting through entityUtil, passing 3 as the default.
	    return LOG.debugExit("getMaxWebSocketConnectionsPerUser returns '<>'", entityUtil.getInt("max.wss.per.user", DEFAULT_MAX_WEB_SOCKET_CONNECTIONS_PER_USER));
	}

}
