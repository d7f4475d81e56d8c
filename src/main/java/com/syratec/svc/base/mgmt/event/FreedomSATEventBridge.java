/*
 * Subscribes this service instance to a management event exchange (fanout and durable by default)
 * and hands each decoded event batch to a thread pool. rmqInit runs after construction and calls
 * init once under a lock. init builds the executor, derives a queue name for this member, declares
 * the exchange on a publish channel, then registers this object as the processor of a RabbitMQ
 * listener. Each delivery then reaches processMethod, which decodes the body, drops a repeat of
 * the previous payload, parses it to Events and submits a FarmEventsTask that shares one lazily
 * built context. The factory must be set before rmqInit runs.
 */
package com.syratec.svc.base.mgmt.event;

import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.async.IAsyncMonitor;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.lifecycle.AppUtil;
import com.syratec.core.lifecycle.IShutdownListener;
import com.syratec.core.security.service.SecurityService;
import com.syratec.svc.base.farm.FarmInfoService;
import com.syratec.svc.base.rabbitmq.ChannelRecoveryListener;
import com.syratec.svc.base.rabbitmq.FDMShutdownListener;
import com.syratec.svc.base.rabbitmq.IRabbitMQProcessor;
import com.syratec.svc.base.rabbitmq.IRabbitMQResourceInitializer;
import com.syratec.svc.base.rabbitmq.RabbitMQConnectionFactory;
import com.syratec.svc.base.rabbitmq.RabbitMQListener;
import com.syratec.svc.base.rabbitmq.RabbitMQListenerFactory;
import com.syratec.svc.base.rabbitmq.RabbitMQListenerType;
import com.syratec.svc.base.rabbitmq.RabbitMQListenerUtils;
import com.syratec.svc.base.rabbitmq.RabbitMQQueueConfiguration;
import com.syratec.svc.base.rabbitmq.RabbitMQResourceInitializer;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.impl.recovery.AutorecoveringChannel;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FreedomSATEventBridge implements IShutdownListener, IRabbitMQProcessor, IRabbitMQResourceInitializer {
    private static final Logger logger= LogManager.getLogger(FreedomSATEventBridge.class.getName());
    /**
     * Exchange settings may be replaced through the setters before rmqInit, because init reads
     * them both to name the queue and to declare the exchange.
     */
    private String exchangeName = "freedom.SATMgmtExchange";
    private String exchangeType = "fanout";
    private boolean exchangeDurable = true;
    private String queueName;
    private RabbitMQConnectionFactory factory;
    private AutorecoveringChannel channel = null;
    /**
     * Thread count passed to createExecutorService for the pool that runs FarmEventsTask
     * instances.
     */
    private int coreThreads = 20;
    private ExecutorService taskExecutor;
    @javax.annotation.Resource(name = "entityUtil")
    private EntityUtil entityUtil;
    @javax.annotation.Resource
    private IAsyncMonitor asyncMonitor;
    @javax.annotation.Resource
    private RabbitMQListenerFactory rabbitMQListenerFactory;
    @javax.annotation.Resource(name = "farmInfoService")
    private FarmInfoService farmInfoService;

    @javax.annotation.Resource
    private SecurityService securityService;

    /**
     * Built on the first parsed event and then reused by every task, so the listener bean lookups
     * happen only once.
     */
    private FarmEventsTask.Context context;
    /**
     * Only the single previous payload is kept, so a sequence A, B, A processes all three
     * deliveries and only A, A drops the second one.
     */
    private String lastMessage;

    /**
     * Set only after init finishes without an exception; when retry is enabled and init fails it
     * stays false, so a later rmqInit call tries again.
     */
    private boolean rmqInitialized;
    @javax.annotation.Resource(name = "rabbitMQResourceInitializer")
    private RabbitMQResourceInitializer rabbitMQResourceInitializer;

    public FreedomSATEventBridge()
    {
        logger.entry(new Object[]{"FreedomSATEventBridge"});
    }

    public void init()
    {
        logger.entry(new Object[]{"FreedomSATEventBridge.init"});

        // The executor is created before the listener, so a delivery arriving right after
        // registration finds a pool to submit to.
        taskExecutor = asyncMonitor.createExecutorService(coreThreads, "sat-events");

        // For example, group "g1" and member "m2" give "freedom.SATMgmtExchange.g1.m2.Q"; without
        // those properties the host name and instance id are used instead.
        queueName = String.format("%s.%s.%s.Q", exchangeName, entityUtil.getProperty("cluster.groupName", AppUtil.getHostName()), entityUtil.getProperty("cluster.memberId", AppUtil.getInstanceId()));

        // The exchange is declared here before the listener is created with the same exchange
        // settings.
        createChannels();

        createListener();

        if(logger.isInfoEnabled()) {
            logger.info("FreedomSATEventBridge initialized. queueName: " + queueName + " exchangeName:" + exchangeName);
        }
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
        // Fast path outside the lock; the check is repeated inside synchronized so that two
        // concurrent callers run init only once.
        if (isRMQInitialized()) {
            return rmqInitialized;
        }

        synchronized(this) {
            if (isRMQInitialized()) {
                return rmqInitialized;
            }

            try {
                init();
                rmqInitialized = true;
                logger.info("{} RMQ init complete", this.getClass().getName());

            } catch (Exception e) {
                logger.catching(e);
                // With retry disabled the exception reaches the caller; otherwise it is only
                // logged and false is returned.
                if (!rabbitMQResourceInitializer.isRMQResourceRetryEnabled()) {
                    throw e;
                }
            }

            return rmqInitialized;
        }
    }

    /**
     * Failures are logged and not thrown, so init goes on to createListener even when no channel
     * could be set up.
     */
    private void createChannels() {
        Connection connection = factory.getPublishConnection(RabbitMQListenerType.SERVICE, "FreedomSATEventBridge");
        try {
            // If creating the channel or declaring the exchange fails, one more attempt is made on
            // a new channel; a failure there falls to the outer catch.
            try {
                channel = factory.createChannel(connection);
                channel.addRecoveryListener(new ChannelRecoveryListener(channel, queueName));
                channel.exchangeDeclare(exchangeName, exchangeType, exchangeDurable);
            }
            catch(Exception e) {
                // second attempt on a fresh channel
                channel = factory.createChannel(connection);
                channel.addRecoveryListener(new ChannelRecoveryListener(channel, queueName));
                channel.exchangeDeclare(exchangeName, exchangeType, exchangeDurable);
            }

            // The shutdown listener is attached to whichever channel succeeded, using its channel
            // number.
            RabbitMQListenerUtils.addShutdownListener(channel, queueName, new FDMShutdownListener(queueName, channel.getChannelNumber()));
        } catch (Exception e) {
            logger.error("Can't setup FreedomMetadataEventBridge!", e);
        }
    }

    /**
     * Errors while closing are only logged, so a new channel and exchange declaration are always
     * attempted.
     */
    public void recreateChannel() {
        closeChannel();
        createChannels();
    }

    private void closeChannel() {
        try {
            channel.close();
        } catch (Throwable t) {
            logger.warn(t.getMessage(), t);
        }
    }

    /**
     * Throws F9RuntimeException when no open listener results, which makes init and therefore
     * rmqInit fail.
     */
    private RabbitMQListener createListener()
    {
        logger.entry(new Object[]{"createListener"});
        RabbitMQQueueConfiguration queueConfig = new RabbitMQQueueConfiguration();
        queueConfig.setExchangeName(exchangeName);
        queueConfig.setQueueName(queueName);
        queueConfig.setExchangeType(exchangeType);
        queueConfig.setDurable(exchangeDurable);
        queueConfig.setListenerType(RabbitMQListenerType.SERVICE);

        RabbitMQListener listener = rabbitMQListenerFactory.create(factory, this, queueConfig, 1, "", true);
        if(listener == null || !listener.isOpen()) {
            String error = "can't create rmq listener";
            logger.error(error);
            throw new F9RuntimeException(error);
        }

        return logger.exit(listener);
    }

    @Override
    public byte[] processMethod(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
    {
        // A null body is logged with size 0.
        logger.entry(new Object[]{"processMethod", consumerTag, envelope, properties, "payloadSize:" + (body != null ? body.length : 0)});
        String jsonPayload = null;
        try {
            jsonPayload = new String(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.catching(e);
            return null;
        }

        if(logger.isInfoEnabled()) {
            logger.info("Freedom Event. Received payload: " + jsonPayload);
        }

        // Exact string comparison with the previous delivery only.
        if(lastMessage != null && jsonPayload != null && lastMessage.equals(jsonPayload)) {
            if(logger.isDebugEnabled()) {
                logger.debug("Duplicate message. Ignoring payload: " + jsonPayload);
            }
            return null;
        }

        // Recorded before parsing, so an unparseable payload that repeats is also dropped the
        // second time.
        lastMessage = jsonPayload;

        Events events = Events.fromString(jsonPayload);
        if(events != null) {
            // Listener beans are collected from the Spring context here, on the first event, not
            // during init.
            if(context == null) {
                context = new FarmEventsTask.Context(farmInfoService, securityService, SpringApplicationContext.getBeansOfType(IFarmEventListener.class), SpringApplicationContext.getBeansOfType(IConfigurationListener.class));
            }

            // The work runs on the pool, so this method returns at once and never sends a reply
            // body.
            taskExecutor.submit(new FarmEventsTask(context, events));
        }
        else {
            // Unparseable payloads are logged and dropped, with no retry.
            logger.error("Unsupported Event received from SAT. jsonPayload:" + jsonPayload);
        }

        return null;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean isSynchronous() {
        return false;
    }

    @Override
    public void onShutdown(long timestamp) {

    }

    public String getExchangeName() {
        return exchangeName;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public String getExchangeType() {
        return exchangeType;
    }

    public void setExchangeType(String exchangeType) {
        this.exchangeType = exchangeType;
    }

    public boolean isExchangeDurable() {
        return exchangeDurable;
    }

    public void setExchangeDurable(boolean exchangeDurable) {
        this.exchangeDurable = exchangeDurable;
    }

    public RabbitMQConnectionFactory getFactory() {
        return factory;
    }

    public void setFactory(RabbitMQConnectionFactory factory) {
        this.factory = factory;
    }
}
