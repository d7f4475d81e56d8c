package com.syratec.svc.base.rabbitmq;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.async.IAsyncMonitor;
import com.syratec.core.excp.F9ExceptionCodes;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.svc.base.counter.RmqMessagesStatisticService;
import com.syratec.svc.base.serialize.KryoSerializer;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.impl.recovery.AutorecoveringChannel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Prototype bean "rabbitMQListener": consumes one queue and hands every delivery to its
 * IRabbitMQProcessor on an executor. When the message names a replyTo queue, the processor's
 * result (or the exception it threw) is sent there with the message's correlation id.
 * <p/>
 * The queue is declared, bound and consumed when the bean is initialized, so isOpen() tells the
 * creator at once whether the listener works.
 */
public class RabbitMQListener {

    /**
     * Processing of one delivery, as the consumer tasks run it.
     */
    public interface IProcessor {
        void process(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body);
    }

    private static final Logger logger = LogManager.getLogger(RabbitMQListener.class.getName());

    private static final String TOKEN_ID_HEADER = "tokenId";
    private static final String ALL_ROUTING_KEYS = "#";

    private final RabbitMQConnectionFactory factory;
    private final IRabbitMQProcessor service;
    private final RabbitMQQueueConfiguration queueConfiguration;
    private final int taskExecutorThreadCount;
    private final String routingKey;
    private final boolean autoAck;
    /**
     * When set, the session named by the message's tokenId header is bound while the processor
     * runs.
     */
    private final boolean withSession;
    private final IConsumerTaskFactory taskFactory;
    private final RmqMessagesStatisticService counter;
    private ExecutorService executor;
    /**
     * True when the executor was created here, so close shuts it down; a given one is left alone.
     */
    private boolean ownExecutor;

    @Resource(name = "kryoSerializer")
    private KryoSerializer serializer;

    @Resource(name = "asyncMonitor")
    private IAsyncMonitor asyncMonitor;

    @Resource(name = "securityService")
    private ISecurityService securityService;

    @Resource(name = "rabbitMQCleaner")
    private RabbitMQCleaner rabbitMQCleaner;

    private AutorecoveringChannel channel;
    private String queueName;
    private String consumerTag;
    private IRabbitMQListenerCloseEventListener listener;
    private volatile boolean closed;

    public RabbitMQListener(RabbitMQConnectionFactory factory, IRabbitMQProcessor service, RabbitMQQueueConfiguration queueConfiguration,
                            int taskExecutorThreadCount, String routingKey, boolean autoAck) {
        this(factory, service, queueConfiguration, taskExecutorThreadCount, routingKey, autoAck, true, null, null, null);
    }

    public RabbitMQListener(RabbitMQConnectionFactory factory, IRabbitMQProcessor service, RabbitMQQueueConfiguration queueConfiguration,
                            int taskExecutorThreadCount, String routingKey, boolean autoAck, boolean withSession,
                            ExecutorService ownService, IConsumerTaskFactory taskFactory) {
        this(factory, service, queueConfiguration, taskExecutorThreadCount, routingKey, autoAck, withSession, ownService, taskFactory, null);
    }

    public RabbitMQListener(RabbitMQConnectionFactory factory, IRabbitMQProcessor service, RabbitMQQueueConfiguration queueConfiguration,
                            int taskExecutorThreadCount, String routingKey, boolean autoAck, boolean withSession,
                            ExecutorService ownService, IConsumerTaskFactory taskFactory, RmqMessagesStatisticService counter) {
        this.factory = factory;
        this.service = service;
        this.queueConfiguration = queueConfiguration;
        this.taskExecutorThreadCount = taskExecutorThreadCount;
        this.routingKey = routingKey;
        this.autoAck = autoAck;
        this.withSession = withSession;
        this.executor = ownService;
        // Without a factory every delivery becomes a plain ConsumerTask.
        this.taskFactory = taskFactory != null ? taskFactory : new IConsumerTaskFactory() { };
        this.counter = counter;
    }

    /**
     * Declares the exchange (when one is named) and the queue, binds them and starts consuming.
     * Runs once: a listener that a factory method hands to Spring as a bean is initialized again.
     */
    @PostConstruct
    public void init() {
        if (channel != null) {
            return;
        }
        queueName = queueConfiguration.getQueueName();
        if (queueConfiguration.isUseHostInQueue()) {
            queueName = queueName + "." + RabbitMQUtils.getLocalHostName();
        }
        if (executor == null) {
            executor = asyncMonitor.createExecutorService(taskExecutorThreadCount, "rmq-" + queueName);
            ownExecutor = true;
        }
        try {
            Connection connection = factory.getSubscribeConnection(queueConfiguration.getListenerType(), queueName);
            channel = factory.createChannel(connection);

            String exchangeName = queueConfiguration.getExchangeName();
            if (exchangeName != null && !exchangeName.isEmpty()) {
                channel.exchangeDeclare(exchangeName, queueConfiguration.getExchangeType(), queueConfiguration.isDurable());
            }

            Map<String, Object> arguments = new HashMap<>();
            if (queueConfiguration.getTimeToLive() > 0) {
                arguments.put("x-message-ttl", queueConfiguration.getTimeToLive());
            }
            if (queueConfiguration.getExpires() > 0) {
                arguments.put("x-expires", queueConfiguration.getExpires());
            }
            if (queueConfiguration.getMaxLength() > 0) {
                arguments.put("x-max-length", queueConfiguration.getMaxLength());
            }
            channel.queueDeclare(queueName, queueConfiguration.isDurable(), false, queueConfiguration.isAutoDeleteQueue(), arguments);

            if (exchangeName != null && !exchangeName.isEmpty()) {
                // Without a routing key the queue takes everything sent to its exchange.
                String bindingKey = queueConfiguration.isHasRoutingKey() && routingKey != null ? routingKey : ALL_ROUTING_KEYS;
                channel.queueBind(queueName, exchangeName, bindingKey);
            }

            channel.addRecoveryListener(new ChannelRecoveryListener(channel, queueName));
            RabbitMQListenerUtils.addShutdownListener(channel, queueName, new FDMShutdownListener(queueName, channel.getChannelNumber()));

            consumerTag = channel.basicConsume(queueName, autoAck, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                    submit(tag, envelope, properties, body);
                }
            });
            factory.addListener(this);

            logger.info("RabbitMQListener started queueName: {} exchangeName: {} routingKey: {} consumerTag: {}",
                    queueName, exchangeName, routingKey, consumerTag);
        } catch (IOException e) {
            logger.catching(e);
            close();
            throw F9ExceptionCodes.f9RuntimeException(5004L, e);
        }
    }

    private void submit(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        if (counter != null) {
            counter.incomingReq(service.getName());
        }
        Runnable task = taskFactory.getTaskForSubmit(channel, tag, envelope, properties, body,
                queueConfiguration.isSccQueue(), this::process, autoAck, executor);
        // A null task was queued behind the running task of the same user.
        if (task != null) {
            try {
                executor.submit(task);
            } catch (RejectedExecutionException e) {
                logger.error("Message rejected by the executor of queue {} deliveryTag: {}", queueName, envelope.getDeliveryTag(), e);
            }
        }
    }

    private void process(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        long start = System.currentTimeMillis();
        boolean sessionBound = false;
        try {
            if (withSession) {
                sessionBound = bindSession(properties);
            }
            byte[] reply;
            try {
                reply = service.processMethod(tag, envelope, properties, body);
            } catch (Throwable t) {
                logger.catching(t);
                reply = properties.getReplyTo() != null ? serializeError(t) : null;
            }
            if (properties.getReplyTo() != null && reply != null) {
                sendReply(properties, reply);
            }
        } finally {
            if (sessionBound) {
                SessionHolder.clearContext();
            }
            if (counter != null) {
                counter.outgoingReq(service.getName(), System.currentTimeMillis() - start, body != null ? body.length : 0);
            }
        }
    }

    /**
     * Binds the session of the tokenId header unless the thread already has one; a token without a
     * stored session leaves the thread without one, for processors that work without a session.
     */
    private boolean bindSession(AMQP.BasicProperties properties) {
        Map<String, Object> headers = properties.getHeaders();
        Object tokenId = headers != null ? headers.get(TOKEN_ID_HEADER) : null;
        if (tokenId == null || SessionHolder.getSession() != null) {
            return false;
        }
        Session session = securityService.getSession(tokenId.toString());
        if (session == null) {
            logger.info("No session for the token of message correlationId: {}", properties.getCorrelationId());
            return false;
        }
        SessionHolder.setSession(session);
        return true;
    }

    private byte[] serializeError(Throwable t) {
        try {
            return serializer.serialize(t);
        } catch (Throwable e) {
            logger.error("Cannot serialize the processing error of queue " + queueName, e);
            return null;
        }
    }

    /**
     * Sent through the default exchange, which routes by queue name, so a replyTo whose queue is
     * gone drops the reply instead of closing this channel.
     */
    private void sendReply(AMQP.BasicProperties properties, byte[] reply) {
        AMQP.BasicProperties replyProperties = new AMQP.BasicProperties.Builder()
                .correlationId(properties.getCorrelationId())
                .headers(properties.getHeaders())
                .build();
        try {
            channel.basicPublish("", properties.getReplyTo(), replyProperties, reply);
        } catch (IOException | RuntimeException e) {
            logger.error("Cannot send reply to " + properties.getReplyTo() + " correlationId: " + properties.getCorrelationId(), e);
        }
    }

    public boolean isOpen() {
        return !closed && channel != null && channel.isOpen();
    }

    /**
     * Stops consuming and closes the channel; a personal or auto-delete queue is deleted first. A
     * channel that fails to close goes to the cleaner, and the close listener hears of it last.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        factory.removeListener(this);
        if (channel != null) {
            try {
                if (consumerTag != null && channel.isOpen()) {
                    channel.basicCancel(consumerTag);
                }
                if (queueConfiguration.isPersonalListener() || queueConfiguration.isAutoQueueDelete()) {
                    channel.queueDelete(queueName);
                }
                channel.close();
            } catch (Exception e) {
                logger.warn("Failed to close channel of queue {}: {}", queueName, e.getMessage());
                if (rabbitMQCleaner != null && channel.isOpen()) {
                    rabbitMQCleaner.addChannel(channel);
                }
            }
        }
        if (ownExecutor) {
            asyncMonitor.shutdownExecutorService(executor);
        }
        if (listener != null) {
            listener.onClose(this, queueConfiguration);
        }
        logger.info("RabbitMQListener closed queueName: {}", queueName);
    }

    public RabbitMQQueueConfiguration getQueueConfiguration() {
        return queueConfiguration;
    }

    public void setListener(IRabbitMQListenerCloseEventListener listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        return "RabbitMQListener queueName: " + queueName + " routingKey: " + routingKey;
    }
}
