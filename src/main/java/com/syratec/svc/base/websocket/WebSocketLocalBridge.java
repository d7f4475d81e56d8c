/*
 * Delivers events to WebSocket sessions held in this process. The two-argument publishLocal picks
 * an endpoint path from the context's user role and passes it to the three-argument form. That
 * form looks up the tenant's session manager, rejects event ids missing from eventTypes, then
 * builds the message, notifies the observer manager if one is injected, and sends it. eventTypes
 * must be filled through setEventTypes before publishing.
 */
package com.syratec.svc.base.websocket;

import com.syratec.core.excp.F9RuntimeException;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.context.EventContext;
import com.syratec.svc.base.event.impl.EventType;
import com.syratec.svc.common.UserRole;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;

public class WebSocketLocalBridge {

	private static final ILogger LOG = Log4jLogger.build(WebSocketLocalBridge.class);

    @Resource(name = "webSocketEventObserverManager")
    private WebSocketEventObserverManager webSocketEventObserverManager;

    private Map<String, EventType> eventTypes = new HashMap<String, EventType>();

	public void publishLocal(EventContext context, Object eventData)
	{
		LOG.debug("publishLocal(context='<>', eventData='<>')", context, eventData);

		// A blank role leaves url null, so the event is logged as an error and not sent, though
		// the event-id check still runs first.
		String url = null;
		if (StringUtils.isNotBlank(context.getUserRole()))
		{
			// Only an exact SUPERVISOR match gets the supervisor path; every other non-blank role
			// gets the app path.
			if (context.getUserRole().equals(UserRole.SUPERVISOR.name()))
			{
				url = "/supsvcs/sws";
			}
			else
			{
				url = "/appsvcs/ws";
			}
		}

		publishLocal(context, eventData, url);
	}
	
	public void publishLocal(EventContext context, Object eventData, String url) {
		LOG.debug("publishLocal(context='<>', eventData='<>', url='<>')", context, eventData, url);

        long orgId = Long.valueOf(context.getTenantId());
        WebSocketSessionManager wssm = WebSocketSessionManager.getInstance(orgId);

		// The message id is set before validation, so even a rejected event has its id assigned on
		// the context.
		WebSocketBridge.setMessageId(context);
		EventType type = eventTypes.get(context.getEventId());
		// An unregistered event id aborts with an exception before any message is built or sent.
		if (type == null)
		{
			throw new F9RuntimeException(1L, "Configuration Error, Application received an unknown Event with id " + context.getEventId());
		}
		
        if (StringUtils.isNotBlank(url))
		{
            publishLocalPreferred(context, eventData, url, wssm);
		}
		else
		{
			LOG.error(" URL is unknown skip sending {}", context);
		}
	}
	
    private void publishLocalPreferred(EventContext context, Object eventData, String url, WebSocketSessionManager wssm)
    {
        LOG.trace("publishLocalPreferred(context='<>', eventData='<>', url='<>', manager='<>')", context, eventData, url, wssm);

        WebSocketMessage wsm = new WebSocketMessage();
        wsm.setContext(context);
        wsm.setPayLoad(eventData);

        if (webSocketEventObserverManager != null)
        {
            // Observers are notified before the send, so they see the event even if delivery then
            // fails.
            webSocketEventObserverManager.onEventSent(context, eventData);
        }

        // Broadcast reaches every session on the path; otherwise only sessions of the context's
        // user name.
        if (context.isBroadCast())
        {
            wssm.sendMessageToAll(url, wsm);
        }
        else
        {
            wssm.sendMessage(url, wsm, context.getUserName());
        }

        LOG.traceExit("publishLocalPreferred returns", null);
    }

    public Map<String, EventType> getEventTypes()
	{
		LOG.debug("getEventTypes()");

		return LOG.debugExit("getEventTypes returns '<>'", eventTypes);
	}

	public void setEventTypes(Map<String, EventType> eventTypes)
	{
		LOG.debug("setEventTypes(eventTypes='<>')", eventTypes);

		// The map reference is stored as given, so later changes by the caller are seen here.
		this.eventTypes = eventTypes;

		LOG.debugExit("setEventTypes returns", null);
	}
}
