/*
 * Sends request/reply and one-way messages over AMQP. The constructor declares a server-named
 * reply queue and consumes it. invokeSync registers a future under a random message id, publishes
 * with replyTo set to that queue and blocks for up to three seconds. The reply consumer removes
 * the future by message id and completes it with either the body or an exception built from
 * ExceptionInfo. The requests map is shared by calling threads and executor threads, so it is a
 * concurrent map. Both send paths add the session token as a header and the logging transaction id
 * as the correlation id.
 */
package com.syratec.svc.irc;

import com.syratec.core.app.Session;
import com.syratec.core.app.logger.LoggerContextInjector;
import com.syratec.svc.base.util.FutureResult;
import com.rabbitmq.client.AMQP;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IRCClient {
    public static final String EXCEPTION_TYPE = "exception";
    public static final String TOKEN_ID = "tokenId";
    /**
     * Reason codes carried in ExceptionInfo; the reply handler turns each code into a suffix on
     * the exception message.
     */
    private static final int NO_ROUTE_FOUND = 0;
    private static final int EXECUTION_EXCEPTION = 1;
    private static final int INVOKE_EXCEPTION = 2;

    private static Logger LOG = LogManager.getLogger(IRCClient.class);

    private Context ctx;
    private String replyQueue;

    /**
     * The serialized body of a reply whose type is EXCEPTION_TYPE; the reply handler casts the
     * deserialized body to this class.
     */
    public static class ExceptionInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        private int reason;
        private String message;

        private ExceptionInfo(int reason, String message) {
            this.reason = reason;
            this.message = message;
        }

        /**
         * For a missing route, the message field carries the routing key instead of an error text.
         */
        public static ExceptionInfo noRoute(String routingKey) {
            return new ExceptionInfo(NO_ROUTE_FOUND, routingKey);
        }

        public static ExceptionInfo execution(String message) {
            return new ExceptionInfo(EXECUTION_EXCEPTION, message);
        }

        public static ExceptionInfo invoke(String message) {
            return new ExceptionInfo(INVOKE_EXCEPTION, message);
        }
    }

    /**
     * Pending synchronous requests, keyed by message id; an entry is removed either by its reply
     * or by invokeSync on failure, whichever comes first.
     */
    private Map<String, FutureResult<byte[]>> requests = new ConcurrentHashMap<>();

    public IRCClient(Context ctx) throws IOException {
        this.ctx = ctx;

        // Calling queueDeclare with no arguments makes the broker create a server-named,
        // exclusive, auto-delete queue that only this connection uses.
        replyQueue = ctx.channel.queueDeclare().getQueue();
        ctx.channel.basicConsume(replyQueue, new ExecutorConsumer(ctx.channel, ctx.executor) {
            @Override
            protected void handle(String routeKey, AMQP.BasicProperties properties, byte[] body)
                    throws IOException {
                LOG.debug("reply on reqId={}", properties.getMessageId());

                // sync request
                FutureResult<byte[]> result = requests.remove(properties.getMessageId());
                // Because remove is used, at most one reply completes a future; a late reply after
                // a timeout finds nothing and is dropped, though ExecutorConsumer still
                // acknowledges it.
                if (result == null) {
                    // reply for a request that already timed out or is unknown
                    return;
                }
                if (EXCEPTION_TYPE.equals(properties.getType())) {
                    // in case of exception
                    ExceptionInfo info = (ExceptionInfo) ctx.serializer.deserialize(body);

                    StringBuilder builder = new StringBuilder();
                    builder.append(info.message);
                    // Example: reason 1 with message "boom" gives "boom (EXECUTION_EXCEPTION)"; an
                    // unknown reason leaves the message without a suffix.
                    switch (info.reason) {
                        case NO_ROUTE_FOUND:
                            builder.append(" (").append("NO_ROUTE_FOUND").append(")");
                            break;
                        case EXECUTION_EXCEPTION:
                            builder.append(" (").append("EXECUTION_EXCEPTION").append(")");
                            break;
                        case INVOKE_EXCEPTION:
                            builder.append(" (").append("INVOKE_EXCEPTION").append(")");
                            break;
                    }
                    result.exception(new Exception(builder.toString()));
                } else {
                    // correct scenario
                    result.set(body);
                }
            }
        });
    }

    public byte[] invokeSync(String exchange, String routeKey, byte[] payload, Session session)
            throws IOException, ExecutionException, InterruptedException, TimeoutException {
        LOG.trace("invokeSync exchange={}, routekey={}", exchange, routeKey);

        String reqId = UUID.randomUUID().toString();

        // sync request
        FutureResult<byte[]> result = new FutureResult<>();
        // The future is registered before publishing, so a fast reply cannot arrive before its
        // entry exists.
        requests.put(reqId, result);

        try {
            // The reply handler finds the future by the reply's messageId, and replyTo directs the
            // reply to this client's own queue.
            ctx.publish(exchange, routeKey,
                    prepareBuilder(session).messageId(reqId).replyTo(replyQueue).build(), payload);

            // blocking wait at most 3 sec for reply
            return result.get(3000, TimeUnit.MILLISECONDS);
        } catch (IOException | InterruptedException | TimeoutException e) {
            LOG.catching(e);

            // request failed or timed out
            requests.remove(reqId);
            // Removing the entry on failure stops timed-out requests from piling up in the map;
            // the original exception is rethrown unchanged.
            throw e;
        }
    }

    public void invokeOneway(String exchange, String routeKey, byte[] payload,
            Session session) throws IOException {
        LOG.trace("invokeOneway exchange={}, routekey={}", exchange, routeKey);

        // No messageId or replyTo is set, so any reply to this message has no entry to match.
        ctx.publish(exchange, routeKey, prepareBuilder(session).build(), payload);
    }

    private AMQP.BasicProperties.Builder prepareBuilder(Session session) {
        AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder();

        // A null session leaves the message without any headers, not just without the token.
        if (null != session) {
            Map<String, Object> headers = new HashMap<>();
            headers.put(TOKEN_ID, session.getTokenId());
            builder.headers(headers);
        }

        builder.correlationId(
                LoggerContextInjector.getLogContextValue(LoggerContextInjector.Fields.TX_ID));

        return builder;
    }
}
