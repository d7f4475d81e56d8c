/*
 * Handles one incoming request message from a queue consumer. It puts the correlation id into the
 * logging context and, if a tokenId header is present, restores the matching session. It then
 * passes the raw body to the registrator for invocation. The result, or a serialized exception, is
 * published to the reply destination named in the message properties.
 */
package com.syratec.svc.irc;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.logger.LoggerContextInjector;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.svc.base.serialize.ISerializer;
import com.rabbitmq.client.AMQP;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IRCServer extends ExecutorConsumer {
	private static final Logger LOG = LogManager.getLogger(IRCServer.class); //NOSONAR
	
	private ISecurityService securityService;
	
	private IRCRegistrator registrator;
	private ISerializer serializer;
	private Context ctx;
	
	public IRCServer(Context context, ISecurityService security, IRCRegistrator registrator) {
		super(context.channel, context.executor);
		this.ctx = context;
		this.serializer = context.serializer;
		this.registrator = registrator;
		this.securityService = security;
	}

	@Override
	protected void handle(String routeKey, AMQP.BasicProperties properties, byte[] body) throws IOException {
		byte[] result = null;
		IRCClient.ExceptionInfo exc = null;
		String correlationId = properties.getCorrelationId();
		LoggerContextInjector.setLogContext(LoggerContextInjector.Fields.TX_ID, correlationId);
		Map<String, Object> headers = properties.getHeaders();
		// Headers may be absent or may lack tokenId; either case yields a null tokenId.
		Object tokenObject = headers == null ? null : headers.get("tokenId");
		String tokenId = tokenObject == null ? null : tokenObject.toString();
		LOG.trace("receved request for correlationId {}", correlationId);
		try {
			// A null or empty token skips the session lookup, so the invocation runs without
			// setting a session. A token with no known session becomes an invoke failure.
			if(!StringUtils.isEmpty(tokenId)) {
				Session session = this.securityService.getSession(tokenId);
				if (session == null) {
					throw new IRCRegistrator.InvokeException("Failed to find session for token");
				}
				SessionHolder.setSession(session);
			}
			result = this.registrator.performInvocation(body);
		} catch (IRCRegistrator.InvokeException e) {
			LOG.catching(e);
			exc = IRCClient.ExceptionInfo.invoke(e.getMessage());
		} catch (Throwable e) {
			LOG.catching(e);
			exc = IRCClient.ExceptionInfo.execution(e.getMessage());
		}
		String replyDestination = properties.getReplyTo();
		// Without a replyTo, nothing is sent, and any failure is only logged.
		if(!StringUtils.isEmpty(replyDestination)) {
			AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder();
			// The reply echoes the request's message id so the caller can match it.
			builder.messageId(properties.getMessageId());
			// On failure, the serialized exception replaces any result and is marked with type
			// "exception". A successful reply carries no type.
			if(exc != null) {
				result = this.serializer.serialize(exc);
				builder.type("exception");
			}
			this.ctx.publish("", replyDestination, builder.build(), result);
		}
	}
	
}
