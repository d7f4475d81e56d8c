/*
 * Fills Log4j's per-thread ThreadContext with values taken from servlet requests, sessions, events
 * and message headers. For a request, the request step clears the map and sets ip and txId, then
 * the session step adds token and user data and looks up a level through LoggerUtil. Every typed
 * value goes through setLogContext, which stores String.valueOf of it under the Fields key, so a
 * null becomes the text "null".
 */
package com.syratec.core.app.logger;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.util.SecurityUtil;
import com.syratec.svc.base.context.EventContext;
import com.rabbitmq.client.AMQP;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class LoggerContextInjector {

	private static final Logger logger = LogManager.getLogger(LoggerContextInjector.class.getName());
	
	public enum Fields {
		TX_ID("txId"),
		ORG_ID("orgId"),
		USERNAME("userName"),
		USER_ID("userId"),
		TOKEN_ID("tokenId"),
		LOG_LEVEL("logLevel"),
		IP_ADDRESS("ipAddress"),
		CORRELATION_ID("correlationId");

		/**
		 * The context key such as txId; the inherited name() method instead returns the constant
		 * name TX_ID.
		 */
		public final String name;

		Fields(String name){
			this.name = name;
		}
	}

	public static void injectContext(ServletRequest request) {
		injectContext(request, SessionHolder.getSession());
	}
	
	public static void injectContext(ServletRequest request, Session session) {
		// Request first: it clears the whole context, so running it after the session step would
		// erase the session values.
		injectRequestContext(request);
		injectSessionContext(session);
	}
	
	private static void injectRequestContext(ServletRequest request) {
		// A null request skips the clear, so values left earlier on this thread stay in place.
		if (request == null) return;
		ThreadContext.clearAll();

		String ip = request.getRemoteAddr();
		
		if (request instanceof HttpServletRequest) {
			// The header is stored whole, so a comma-separated chain of addresses becomes one
			// string.
			String ipHeader = ((HttpServletRequest)request).getHeader("X-Forwarded-For");
			if (ipHeader != null) {
				// Override with the value in X-Forwarded-For
				ip = ipHeader;
			}
		}
		setLogContext(Fields.IP_ADDRESS, ip);
		// Lookup order is the txId parameter, the txId header, the f9-transaction-id header, and
		// finally a random UUID.
		String txIdRequest = request.getParameter("txId");
		if (txIdRequest == null) {
			if (request instanceof HttpServletRequest) {
				txIdRequest = ((HttpServletRequest)request).getHeader("txId");
				
				if (txIdRequest == null)
					txIdRequest = ((HttpServletRequest)request).getHeader("f9-transaction-id");
			}
		}
		if (txIdRequest == null) {
			txIdRequest = UUID.randomUUID().toString();
		}
		setLogContext(Fields.TX_ID, txIdRequest);

		try {
			if (request instanceof HttpServletRequest) {
				String agentIdCookie = SecurityUtil.getCookieValue((HttpServletRequest)request, "f9-agentId");
				if (StringUtils.isNotBlank(agentIdCookie)) {
					// A non-numeric cookie fails parseLong and is only trace-logged.
					setLogContext(Fields.USER_ID, Long.parseLong(agentIdCookie));
				}
			}
		}
		catch (Exception e) {
			logger.trace(e);
		}

		try {
			if (request instanceof HttpServletRequest) {
				String tenantIdCookie = SecurityUtil.getCookieValue((HttpServletRequest)request, "f9-tenantId");
				if (StringUtils.isNotBlank(tenantIdCookie)) {
					setLogContext(Fields.ORG_ID, Long.parseLong(tenantIdCookie));
				}
			}
		}
		catch (NumberFormatException e) {
			logger.trace(e);
		}	
	}

	public static void injectSessionContext(Session session) {
		if (session == null) {
			return;
		}
		
		setLogContext(Fields.TOKEN_ID, session.getTokenId());
		UserPrincipal up = session.getUser();

		if (up != null) {
			setLogContext(Fields.USERNAME, up.getUsername());
			String userId = up.getId();
			// Overwrites any cookie-derived user and org ids, since session data is applied after
			// request data.
			setLogContext(Fields.USER_ID, userId);
			Long orgId = up.getOrgId();
			setLogContext(Fields.ORG_ID, orgId);
			setContextLogLevel(orgId, userId);
		}
	}

	private static void setContextLogLevel(Long orgId, String userIdStr) {
		Long userId;
		try {
			// A null or non-numeric id fails Long.valueOf and counts as no user, so the lookup
			// falls back to org, then global.
			userId = Long.valueOf(userIdStr);
		}
		catch (NumberFormatException nfex) {
			userId = null;
		}
		Level logLevel = LoggerUtil.getUserOrOrgLevel(orgId, userId);
		if (logLevel != null) {
			// Set only when some scope has a level; otherwise a logLevel from earlier on this
			// thread is kept unless the context was cleared.
			setLogContext(Fields.LOG_LEVEL, logLevel);
		}
	}

	public static void injectOrgContext(long orgId) {
		setLogContext(Fields.ORG_ID, orgId);
		setContextLogLevel(orgId, null);
	}
	
	public static void injectEventContext(EventContext ec) {
		if (ec == null) return;
		// Event 5 with message 9 gives Event_5_9.
		setLogContext(Fields.TX_ID, "Event_" + ec.getEventId() + "_" + ec.getMessageId());

		String userId = ec.getUserId();
		String orgId = ec.getTenantId();
		setLogContext(Fields.USER_ID, userId);
		setLogContext(Fields.ORG_ID, orgId);
		setCorrelationId(ec.getCorrelationId());

		if (SessionHolder.getSession() != null){
			// The tenant id is parsed only here; a null or non-numeric one throws
			// NumberFormatException when a session is bound.
			setContextLogLevel(Long.valueOf(orgId), userId);
			setLogContext(Fields.TOKEN_ID, SessionHolder.getSession().getTokenId());

			if (SessionHolder.getSession().getUser() != null){
				setLogContext(Fields.USERNAME, SessionHolder.getSession().getUser().getUsername());
			}
		}
	}

	/**
	 * Only these four keys are copied from message headers; user id and log level are not.
	 */
	private static Collection<Fields> HEADER_FIELDS = EnumSet.of(
			Fields.TX_ID,
			Fields.USERNAME,
			Fields.TOKEN_ID,
			Fields.ORG_ID);


	public static void injectBasicProperties(AMQP.BasicProperties basicProperties) {
		if (basicProperties == null || basicProperties.getHeaders() == null) {
			return;
		}

		Map<String, Object> headers = basicProperties.getHeaders();

		for (Fields field : HEADER_FIELDS) {
			Object value = headers.get(field.name);
			if (value != null) {
				setLogContext(field, value);
			}
		}

		// A missing correlation id leaves any earlier value on this thread unchanged.
		if (basicProperties.getCorrelationId() != null) {
			setCorrelationId(basicProperties.getCorrelationId());
		}
	}

	public static void setCorrelationId(String correlationId) {
		setLogContext(Fields.CORRELATION_ID, correlationId);
	}

	public static void clearCorrelationId() {
		// Stores an empty string rather than removing the key, as clearLogContext also does.
		setLogContext(Fields.CORRELATION_ID, "");
	}

	public static void setLogContext(Fields field, Object value) {
		ThreadContext.put(field.name, String.valueOf(value));
	}

	public static void setLogContext(Map<String, Object> context) {
		if (MapUtils.isEmpty(context)) return;

		// Only keys matching a Fields name are copied; all other keys are ignored.
		for (Fields field : Fields.values()) {
			if (context.containsKey(field.name)) {
				setLogContext(field, context.get(field.name));
			}
		}
	}

	@Deprecated
	public static void setLogContext(String name, String value) {
		if (name == null)
			return;
		ThreadContext.put(name, value);
	}

	public static String getLogContextValue(Fields field) {
		return ThreadContext.get(field.name);
	}

	/**
	 * @deprecated Use the `Fields` enum instead of direct strings
	 */
	@Deprecated
	public static String getLogContextValue(String name) {
		if (name == null)
			return null;
		return ThreadContext.get(name);
	}

	public static void clearLogContext(String name) {
		if (name == null)
			return;
		ThreadContext.put(name, "");
	}

	public static void clearContext() {
		ThreadContext.clearAll();
	}
}
