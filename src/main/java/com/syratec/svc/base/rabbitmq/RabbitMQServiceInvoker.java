/*
 * Sends serialized service requests over RabbitMQ and, for synchronous calls, blocks until a reply
 * with the same correlation id arrives. rmqInit runs once after injection: onInit builds the
 * publish channel and request exchange, then the per-host reply queue and its listener.
 * synchronousInvoke registers a future in futures under a fresh UUID, publish sends the message
 * with replyTo set to the reply queue, and processMethod, called for each reply delivery,
 * completes that future. A return listener on the publish channel fails the waiting future when a
 * mandatory message cannot be routed. replyQueueName and requestQueueName are set during init, so
 * invokes only work after rmqInit has succeeded.
 */
package com.syratec.svc.base.rabbitmq;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.logger.LoggerContextInjector;
import com.syratec.core.async.IAsyncMonitor;
import com.syratec.core.excp.ConsumerNotFoundException;
import com.syratec.core.excp.F9ExceptionCodes;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.status.interfaces.IServerStatusService;
import com.syratec.svc.base.serialize.KryoSerializer;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.impl.recovery.AutorecoveringChannel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RabbitMQServiceInvoker implements IRabbitMQProcessor, IRabbitMQResourceInitializer {

    private static final org.apache.logging.log4j.Logger logger = LogManager.getLogger(RabbitMQServiceInvoker.class.getName());
    /**
     * Header name sent on requests; the return listener fails the waiting caller only when a
     * returned message carries this header set to true.
     */
    private static final String RETURN_AS_EXCEPTION = "return_as_exception";
    /**
     * Count passed to the future's getWithSplitTime for calls aimed at an explicit exchange;
     * DEFAULT_WAITING_COUNT is used for the other synchronous calls.
     */
    private static final int MAX_INVOKE_WITH_EXCHANGE_WAITING_COUNT = 60;
    private static final int DEFAULT_WAITING_COUNT = 199;

    private RabbitMQConnectionFactory factory;

    private KryoSerializer serializer;

    /**
     * Volatile so a channel swapped in by the scheduled recreation task is seen by publishing
     * threads without taking a lock.
     */
    volatile Channel publishChannel = null;

    //defines whether Channel recreation is already scheduled to avoid multiple recreation
    private volatile boolean channelRecreationScheduled = false;

    /**
     * Created lazily on the first scheduleChannelRecreation call with one thread, then reused for
     * later recreations.
     */
    private ScheduledExecutorService executorService = null;

    /**
     * Pending synchronous calls keyed by correlation id; the listener thread completes entries
     * while callers add and remove them, hence the concurrent map. Entries are removed in
     * synchronousInvoke's finally block, so a reply arriving after a timeout finds nothing and is
     * only logged.
     */
    public final Map<String, RabbitMQFutureHolder<Object>> futures = new ConcurrentHashMap<>();

    private RabbitMQQueueConfiguration requestQueueConfiguration;

    private RabbitMQQueueConfiguration replyQueueConfiguration;

    /**
     * When true and broadcasting between queues is off, the request queue and exchange get the
     * host name and context path appended.
     */
    private boolean addHostToRequestQueue = false;

    /**
     * Sent as each message's expiration header; the default 600000 ms is ten minutes.
     */
    private long timeOutMilliseconds = 600000L;

    @Resource(name = "securityService")
    private ISecurityService securityService;

    @Resource(name = "serverStatusServiceImpl")
    private IServerStatusService serverStatusService;

    @Resource
    private IAsyncMonitor asyncMonitor;

    @Resource
    private RabbitMQListenerFactory rabbitMQListenerFactory;

    @Resource(name = "rabbitMQResourceInitializer")
    private RabbitMQResourceInitializer rabbitMQResourceInitializer;

    private boolean rmqInitialized;

    /**
     * Set as a side effect of getReplyQueueConfiguration and getRequestQueueConfiguration; both
     * stay null until init has built the channel and listener.
     */
    private String replyQueueName;
    private String requestQueueName;
    private String hostName;

    RabbitMQUtils utils = new RabbitMQUtils();

    @Resource
    private ServletContext servletContext;
    
    /**
     * Resolves the host name once per instance; it becomes part of the reply and per-host request
     * queue names.
     */
    public RabbitMQServiceInvoker() {
        hostName =utils.getLocalHostName();
    }

    /**
     * Requires setFactory to have been called first; otherwise init fails with a configuration
     * error before any channel is opened.
     */
    public void onInit() {
        if (factory == null) {
            throw new F9RuntimeException(1L, "Configuration Error. RabbitMQConnection Factory is not initialized");
        }
        setupQueueAndExchanges();
    }

    private boolean isRMQInitialized() {
        if (rmqInitialized) {
            logger.info("{} already initialized", this.getClass().getName());
        }
        return rmqInitialized;
    }

    @Override
    @PostConstruct
    public boolean rmqInit() {
        if (isRMQInitialized()) {
            return rmqInitialized;
        }
        synchronized (this) {
            if (isRMQInitialized())
                return rmqInitialized;

            try {
                onInit();
                rmqInitialized = true;
                logger.info("{} RMQ init complete", this.getClass().getName());
            } catch (Exception e) {
                logger.catching(e);
                if (!rabbitMQResourceInitializer.isRMQResourceRetryEnabled()) {
                    throw e;
                }
            }
        }
        return rmqInitialized;
    }

    /**
     * Works on a clone so the injected configuration stays unchanged. Example: queue "replies",
     * host "web1", context path "/app" gives "replies.web1.app" (substring(1) drops the leading
     * slash); an empty context path gives "replies.web1".
     */
    private RabbitMQQueueConfiguration getReplyQueueConfiguration(RabbitMQQueueConfiguration qf) {
        RabbitMQQueueConfiguration rqf = qf.clone();
        rqf.setQueueName(qf.getQueueName() + "." + hostName);
        String name = servletContext.getContextPath();
        if( name!=null && !name.isEmpty()){
            name = name.substring(1);
            replyQueueName = rqf.getQueueName()+"."+name;
        } else {
            replyQueueName = rqf.getQueueName();
        }
        rqf.setQueueName(replyQueueName);
        return rqf;
    }

    private RabbitMQQueueConfiguration getRequestQueueConfiguration(RabbitMQQueueConfiguration qf) {
        RabbitMQQueueConfiguration rqf = qf.clone();
        // With broadcasting enabled, the per-host suffix is skipped even when
        // addHostToRequestQueue is true, so all instances share one request queue.
        if (addHostToRequestQueue && !rqf.isEnableMessageBroadcastingBetweenQueues()) {
            rqf.setQueueName(qf.getQueueName() + "." + hostName);
            String name = servletContext.getContextPath();
            if( StringUtils.isNotBlank(name)){
                name = name.substring(1);
                requestQueueName = rqf.getQueueName()+"."+name;
            } else {
                requestQueueName = rqf.getQueueName();
            }
            rqf.setQueueName(requestQueueName);
            rqf.setExchangeName(requestQueueName);
        }
        // Assigned on both paths, so requestQueueName always matches the configured or per-host
        // queue name. Example: "OrderQ", host "web1", path "/app" becomes "OrderQ.web1.app", used
        // as both queue and exchange name.
        requestQueueName = rqf.getQueueName();
        return rqf;
    }

    private void createReplyListener() {
        RabbitMQQueueConfiguration rqf = getReplyQueueConfiguration(replyQueueConfiguration);
        rqf.setListenerType(RabbitMQListenerType.SERVICE);
        // The reply exchange is named after the reply queue and binds without a routing key, so
        // every reply published to it reaches this queue.
        rqf.setExchangeName(rqf.getQueueName());
        rqf.setHasRoutingKey(false);

        RabbitMQListener listener = this.rabbitMQListenerFactory.createNoSession(factory, this,
                rqf, 1, rqf.getQueueName(), true);
        // A missing or closed listener aborts init, because no synchronous call could ever receive
        // its reply.
        if (listener == null || !listener.isOpen()) {
            String error = "can't create rmq listener";
            logger.error(error);
            throw new F9RuntimeException(error);
        }
    }

    /**
     * Synchronized so init and the scheduled recreation task never build channels concurrently. It
     * opens a channel on the publish connection, declares the request exchange, and attaches
     * recovery, return and shutdown listeners. Any failure is wrapped as a runtime exception with
     * code 5004.
     */
    protected synchronized Channel reCreatePublishChannel() {
        logger.entry("reCreatePublishChannel");
        AutorecoveringChannel channel = null;
        try {
            Connection pubConn = factory.getPublishConnection(RabbitMQListenerType.SERVICE, "RMQServiceInvoker");
            channel = factory.createChannel(pubConn);

            RabbitMQQueueConfiguration rqf = getRequestQueueConfiguration(requestQueueConfiguration);

            final String queueName = rqf.getQueueName();

            RecoveryListener recoveryListener = RabbitMQListenerUtils.createFdmStatusWatcherRecoveryListener(channel, queueName, this.serverStatusService);
            channel.addRecoveryListener(recoveryListener);

            if (logger.isTraceEnabled()) {
                logger.trace("Publish channel created");
            }
            if (rqf.getExchangeName() != null) {
                try {
                    channel.exchangeDeclare(rqf.getExchangeName(), rqf.getExchangeType(), rqf.isDurable());
                    if (logger.isTraceEnabled()) {
                        logger.trace("exchange declared. exchangeName: " + rqf.getExchangeName() +
                                " exchangeType: " + rqf.getExchangeType());
                    }
                } catch (Throwable ex) {
                    // An AMQP declaration error closes the channel, so the recovery listener is
                    // moved to a fresh channel before the conflicting exchange is deleted and
                    // declared again with the configured type.
                    logger.catching(ex);
                    logger.error("Exchange with same name exists with different type. deleting.");
                    channel.removeRecoveryListener(recoveryListener);
                    channel.abort();
                    channel = factory.createChannel(pubConn);
                    recoveryListener = RabbitMQListenerUtils.createFdmStatusWatcherRecoveryListener(channel, queueName, this.serverStatusService);
                    channel.addRecoveryListener(recoveryListener);
                    channel.exchangeDelete(rqf.getExchangeName());
                    channel.exchangeDeclare(rqf.getExchangeName(), rqf.getExchangeType(), rqf.isDurable());
                    if (logger.isTraceEnabled()) {
                        logger.trace("exchange declared. exchangeName: " + rqf.getExchangeName() +
                                " exchangeType: " + rqf.getExchangeType());
                    }
                }
            }

            // Fires when the broker returns a mandatory message it could not route to any queue.
            RabbitMQListenerUtils.addReturnListener(channel, queueName, (replyCode, replyText, exchange, routingKey, properties, body) -> {
                logger.error("could not send Event: Reply code :" + replyCode + " replyText : " + replyText
                        + " Exchange name : " + exchange
                        + " Routing name : " + routingKey);
                Object ret = properties.getHeaders().get(RETURN_AS_EXCEPTION);
                if (ret != null && ret.equals(true)) {
                    final String correlationId = properties.getCorrelationId();
                    final RabbitMQFutureHolder<Object> future = futures.get(correlationId);
                    if (future != null) {
                        // Completes the waiting caller with ConsumerNotFoundException right away,
                        // so it does not sit out its full wait.
                        future.set(new ConsumerNotFoundException("Return listener"), true);
                    } else {
                        logger.info("couldn't find future with id " + correlationId);
                    }

                }
            });
            RabbitMQListenerUtils.addShutdownListener(channel, queueName, new FDMShutdownListener(queueName, channel.getChannelNumber()));

            if (logger.isInfoEnabled()) {
                logger.info("Publish Channel exchange and queue declared exchangeName: " + rqf.getExchangeName() + " exchangeType: " + rqf.getExchangeType()
                        + " queueName: " + queueName);
            }
            return channel;
        } catch (IOException e) {
            logger.throwing(e);
            throw F9ExceptionCodes.f9RuntimeException(5004L, e);
        } catch (Throwable t) {
            //wrap any kind of exceptions, including RuntimeExceptions and Errors
            logger.throwing(t);
            throw F9ExceptionCodes.f9RuntimeException(5004L, t);
        }
    }

    private void setupQueueAndExchanges() {
        if (logger.isTraceEnabled()) {
            logger.entry("setupQueueAndExchanges");
        }

        // The publish channel is built first; this also sets requestQueueName. createReplyListener
        // then sets replyQueueName, which synchronousInvoke needs for replyTo.
        publishChannel = reCreatePublishChannel();

        createReplyListener();
    }

    /**
     * Needs a logged-in session on the current thread. It copies the user name, org id and token
     * into the headers, plus the transaction and correlation ids for logging on the consumer side.
     */
    private void publish(final Object message, final String operationName, final String routingKey, String replyQueueName, final String corrId, String exchangeName, boolean mandatory, boolean returnAsException) {

        Session session = SessionHolder.getSession();
        if (session == null) {
            throw new F9RuntimeException("Cannot invoke a Service without a logged in session.");
        }

        Map<String, Object> headers = new HashMap<>();
        headers.put("opName", operationName);
        headers.put("userName", session.getUser().getUsername());
        headers.put("orgId", session.getUser().getOrgId());
        headers.put("tokenId", session.getTokenId());
        if(returnAsException){
            headers.put(RETURN_AS_EXCEPTION, true);
        }

        // put the txId into the header for use by the rabbitmq consumer
        final String txId = LoggerContextInjector.getLogContextValue(LoggerContextInjector.Fields.TX_ID);
        if (txId != null) {
            headers.put(LoggerContextInjector.Fields.TX_ID.name, txId);
        }

        // The correlationId is used for the client side caller and the server side receiver
        headers.put(LoggerContextInjector.Fields.CORRELATION_ID.name, corrId);

        // headers for logging, without the session token
        Map<String, Object> loggedHeaders = new HashMap<>(headers);
        // The token is left out of the copy used in log lines, while the real headers still carry
        // it.
        loggedHeaders.remove("tokenId");

        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                .correlationId(corrId)
                .replyTo(replyQueueName)
                .expiration(Long.toString(timeOutMilliseconds))  //must be a String
                .headers(headers).build();


        // Example: exchangeName null or "" publishes to the exchange named like the request queue;
        // any other value is used as given.
        String realExchangeName = requestQueueName;
        if (exchangeName != null && !exchangeName.isEmpty()) {
            realExchangeName = exchangeName;
        }
        if (logger.isTraceEnabled()) {
            logger.entry("basicPublish", " corrId:" + corrId + " exchangeName: " + realExchangeName,
                    " routingKey:" + routingKey, " replyQueueName:" + replyQueueName, " headers:" + loggedHeaders);
        }

        logger.info("Sending Request with correlation ID: " + corrId + " operationName : " + operationName +
                " routingKey : " + routingKey + " exchange : " + realExchangeName);
        try {
            publishChannel.basicPublish(realExchangeName, routingKey, mandatory, props, serializer.serialize(message));
        } catch (AlreadyClosedException | IOException e) {
            logger.warn("Throwing " + e.getMessage() + " corrId:" + corrId + " exchangeName: " + realExchangeName
                    + " routingKey:" + routingKey + " replyQueueName:" + replyQueueName + " headers:"+ loggedHeaders,  e);
            // A closed channel plus an explicit exchange triggers one delayed channel rebuild, and
            // the caller gets ConsumerNotFoundException. Every other failure becomes error code
            // 11.
            if (e instanceof AlreadyClosedException && exchangeName != null && !exchangeName.isEmpty()) {
                scheduleChannelRecreation(exchangeName);
                throw new ConsumerNotFoundException("Filed to publish, AlreadyClosedException.");
            }
            throw new F9RuntimeException(11L,
                    "The service attempting to be accessed has encountered an error. Please consult your Five9 administrator.", e);
        }

    }

    /**
     * The flag and the method lock keep at most one recreation pending. The task resets the flag
     * after its attempt, even when the attempt fails, so a later closed channel can schedule
     * another rebuild. The executor's thread is named after the first exchange that needed one.
     */
    private synchronized void scheduleChannelRecreation(final String exchangeName) {
        logger.info("Try to schedule channel recreation for " + exchangeName);
        if (!channelRecreationScheduled) {
            channelRecreationScheduled = true;
            if (executorService == null) {
                executorService = asyncMonitor.createScheduledExecutorService(1, "RabbitMQServiceInvoker-" + exchangeName);
            }
            try {
                // Runs 30 seconds later and replaces publishChannel with a newly built channel.
                executorService.schedule(() -> {
                    try {
                        logger.info("Start channel recreation for " + exchangeName);
                        publishChannel = reCreatePublishChannel();
                    } catch (Exception e1) {
                        logger.error("Filed to create channel for " + exchangeName, e1);
                    }
                    channelRecreationScheduled = false;
                }, 30, TimeUnit.SECONDS);
                logger.info("Scheduled channel recreation for " + exchangeName);
            } catch (Exception e) {
                logger.error("Filed to Schedule channel recreation for " + exchangeName, e);
            }
        }
    }

    
    /**
     * The future is registered before publishing so a fast reply can find it. A Throwable result
     * is thrown: F9RuntimeException as is, other throwables wrapped. A timeout becomes error code
     * 11 naming the operation. The entry is always removed afterwards.
     */
    private Object synchronousInvoke(final Object message, final String operationName, final String routingKey, String exchangeName, boolean mandatory, boolean returnAsException, final int tries) {

        logger.entry("synchronousInvoke", operationName, message, routingKey, exchangeName, mandatory, returnAsException);

        Object obj;
        final String corrId = java.util.UUID.randomUUID().toString();
        RabbitMQFutureHolder<Object> future = new RabbitMQFutureHolder<>();
        futures.put(corrId, future);
        try {
            publish(message, operationName, routingKey, replyQueueName, corrId, exchangeName,mandatory,returnAsException);

            obj = future.getWithSplitTime(tries);

            if (obj instanceof Throwable) {
                if (obj instanceof F9RuntimeException) {
                    throw (F9RuntimeException) obj;
                }
                throw new F9RuntimeException((Throwable) (obj));
            }
        } catch (InterruptedException  e) {
            throw new F9RuntimeException(e);
        } catch (TimeoutException e){
            logger.warn("Throwing " + e.getMessage() + " corrId:" + corrId + " exchangeName: " + requestQueueName,  " routingKey:"
                    + routingKey, " replyQueueName:" + replyQueueName, " headers:headers", e);
            throw new F9RuntimeException(11L,
            "Timed out waiting for response from server invoking operation " + operationName);
        } finally {
            futures.remove(corrId);
        }
        return obj;
    }

    /**
     * Publishes to the default request exchange. mandatoryRoute sets both the mandatory flag and
     * the return-as-exception header, so an unroutable request fails fast only when it is true.
     */
    public Object synchronousInvoke(final Object message, final String operationName, final String routingKey, boolean mandatoryRoute) {
        logger.entry("synchronousInvoke",operationName, message, routingKey, mandatoryRoute);
        return synchronousInvoke(message, operationName,routingKey,null, mandatoryRoute,mandatoryRoute, DEFAULT_WAITING_COUNT);
    }

    /**
     * Always mandatory with the return-as-exception header set, so a missing consumer on the given
     * exchange surfaces as ConsumerNotFoundException rather than a wait.
     */
    public Object synchronousInvoke(final Object message, final String operationName, final String routingKey, String exchangeName) {
        logger.entry("synchronousInvoke",operationName, message, routingKey, exchangeName);
        return synchronousInvoke(message, operationName,routingKey, exchangeName, true,true, MAX_INVOKE_WITH_EXCHANGE_WAITING_COUNT);
    }

    /**
     * Fire-and-forget: no replyTo, no future and not mandatory, so an unroutable message is
     * silently dropped by the broker.
     */
    public void asynchronousInvoke(final Object message, final String operationName, final String routingKey) {
        final String corrId = java.util.UUID.randomUUID().toString();
        publish(message, operationName, routingKey, null, corrId, null,false,false);
    }

    public RabbitMQConnectionFactory getFactory() {
        return factory;
    }

    public void setFactory(RabbitMQConnectionFactory factory) {
        this.factory = factory;
    }

    public KryoSerializer getSerializer() {
        return serializer;
    }

    /**
     * Injected by bean name; publish and processMethod both depend on it to convert message
     * bodies.
     */
    @Resource(name = "kryoSerializer")
    public void setSerializer(KryoSerializer serializer) {
        this.serializer = serializer;
    }

    public RabbitMQQueueConfiguration getRequestQueueConfiguration() {
        return requestQueueConfiguration;
    }

    public void setRequestQueueConfiguration(RabbitMQQueueConfiguration requestQueueConfiguration) {
        this.requestQueueConfiguration = requestQueueConfiguration;
    }

    public RabbitMQQueueConfiguration getReplyQueueConfiguration() {
        return replyQueueConfiguration;
    }

    public void setReplyQueueConfiguration(RabbitMQQueueConfiguration replyQueueConfiguration) {
        this.replyQueueConfiguration = replyQueueConfiguration;
    }

    public long getTimeOutMilliseconds() {
        return timeOutMilliseconds;
    }

    public void setTimeOutMilliseconds(long timeOutMilliseconds) {
        this.timeOutMilliseconds = timeOutMilliseconds;
    }

    /**
     * Called for each delivery on the reply queue. The reply's headers are loaded into the logging
     * context for the duration and cleared in finally. Errors are logged rather than thrown, and
     * null is always returned.
     */
    @Override
    public byte[] processMethod(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        try {
            if (logger.isTraceEnabled()) {
                logger.entry("handleDelivery", "replyQueueName:" + replyQueueName, "requestQueueName:" + requestQueueName, "consumerTag:" + consumerTag,
                        "envelope:[routingKey,exchange,deliveryTag]" + (envelope != null ? (envelope.getRoutingKey() + "," + envelope.getExchange() + "," + envelope.getDeliveryTag()) : "empty"), "properties:" + properties);
            }
                String corrId = properties.getCorrelationId();
                //add to thread context
                LoggerContextInjector.setLogContext(properties.getHeaders());
                logger.info("Response Recieved for correlation Id: " + corrId);
                RabbitMQFutureHolder<Object> future = futures.get(corrId);

                if (future != null) {
                    // An empty body completes the caller with a null result, so a service
                    // returning null does not block its caller.
                    if (body.length > 0) {
                        future.set(serializer.deserialize(body));
                    } else {
                        future.set(null, true);
                    }
                } else {
                    logger.warn("Response recieved after Request timed out. Correlation ID: " + corrId);
                }
        } catch (Throwable ex) {
            logger.catching(ex);
        } finally {
            LoggerContextInjector.clearCorrelationId();
        }
        return null;
    }

    public ISecurityService getSecurityService() {
        return securityService;
    }

    public void setSecurityService(ISecurityService securityService) {
        this.securityService = securityService;
    }

    public boolean isAddHostToRequestQueue() {
        return addHostToRequestQueue;
    }

    public void setAddHostToRequestQueue(boolean addHostToRequestQueue) {
        this.addHostToRequestQueue = addHostToRequestQueue;
    }
}
