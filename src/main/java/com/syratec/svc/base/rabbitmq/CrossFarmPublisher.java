/*
 * Sends an event to a user's agent routing key on a RabbitMQ direct exchange, opening a new
 * connection for every call. init must run first, because it builds the shared ConnectionFactory
 * from properties and decrypts the password if an encrypted one is configured. Each publish looks
 * up broker addresses for the caller's domain through a query, serializes the context and the
 * event together with Kryo, publishes with the mandatory flag set, and then closes the channel and
 * the connection. Connection threads come from an injected executor, which onShutdown shuts down.
 */
package com.syratec.svc.base.rabbitmq;

import com.syratec.core.app.SessionHolder;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.lifecycle.IShutdownListener;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.crypto.DecryptionException;
import com.syratec.crypto.util.AsymmetricCryptor;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.context.EventContext;
import com.syratec.svc.base.serialize.KryoSerializer;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Publish Events to RabbitMQ via {@link EventContext},{@link Connection},{@link Channel}.<br />
 */
public class CrossFarmPublisher implements IShutdownListener
{
    private static final ILogger        LOG                      = Log4jLogger.build(CrossFarmPublisher.class);

    private static final String         MQ_USERNAME              = "rabbitmq.username";
    private static final String         MQ_PASSWORD              = "rabbitmq.password";
    private static final String         MQ_ENCRYPTED_PASSWORD    = "rabbitmq.encryptedPassword";
    private static final String         MQ_REQUESTED_HEARTBEAT   = "rabbitmq.requestedHeartbeat";
    private static final String         MQ_CONNECTION_TIMEOUT    = "rabbitmq.connectionTimeout";
    private static final String         MQ_NETWORK_RECOVERY_INTERVAL = "rabbitmq.networkRecoveryInterval";
    private static final int            DEFAULT_REQUESTED_HEARTBEAT  = 15;
    private static final int            DEFAULT_CONNECTION_TIMEOUT   = 5000;
    private static final int            DEFAULT_NETWORK_RECOVERY_INTERVAL = 10000;

    private static final String         EXCHANGE_NAME            = "F9EventExchange_Direct";
    private static final String         PRIVATE_KEY              = "freedom.encryption.private.key";

    // ****************************************************************************
    // EVENTS.<tenantId>.<userId>.AGENT
    private static final String         ROUTING_KEY              = "EVENTS.%s.%s.AGENT";

    @Resource(name = "rabbitMQExecutorService")
    private ThreadPoolTaskExecutor executorService;

    @Resource(name = "kryoSerializer")
    private KryoSerializer serializer;

    @Resource(name = "entityUtil")
    EntityUtil entityUtil;

    @Resource(name = "sqlDataEntity")
    private ISQLDataEntity sqlDataEntity;

    @Resource(name = "rmqHostQuery")
    private Query rmqHostQuery;

    private ConnectionFactory factory;

    @PostConstruct
    public void init()
    {
        // init RabbitMQ client
        String username = entityUtil.getProperty(MQ_USERNAME);
        // Starts empty and is replaced either by the decrypted value or by the plain property.
        String password = "";
        String encryptedPassword = entityUtil.getProperty(MQ_ENCRYPTED_PASSWORD);

        // An encrypted password takes precedence, and rabbitmq.password is then never read.
        if(encryptedPassword != null)
        {
            LOG.info("CrossFarmPublisher: Getting encrypted password from property rabbitmq.encryptedPassword");
            String keyFilePath = entityUtil.getProperty(PRIVATE_KEY);
            // When no key path is set, the path falls back to the freedom.crypto.master-key
            // property, or to its built-in default resource when that property is also unset.
            if(keyFilePath == null)
            {
                LOG.error("CrossFarmPublisher: KeyFilePath not found as listed in the property freedom.encryption.private.key");
                keyFilePath = entityUtil.getProperty("freedom.crypto.master-key", "resource://master-keys/master-key-dev.pem");
                LOG.error("CrossFarmPublisher: Hence loading the file using the default property freedom.crypto.master-key");
            }
            try {
                password = AsymmetricCryptor.decryptString(encryptedPassword, keyFilePath);
                LOG.debug("CrossFarmPublisher: Password decrypted successfully");
            }
            catch (DecryptionException e)
            {
                LOG.error("CrossFarmPublisher: Unable to decrypt password :", e);
                // A failed decryption stops initialization instead of going on with an empty
                // password.
                throw new F9RuntimeException("CrossFarmPublisher: Unable to decrypt password :", e);
            }
        } else {
            LOG.info("CrossFarmPublisher: Getting password from property rabbitmq.password");
            password = entityUtil.getProperty(MQ_PASSWORD);
        }

        // Each tuning value falls back to its constant when the property is absent: a 15 second
        // heartbeat, a 5000 ms connection timeout and a 10000 ms recovery interval.
        int requestedHeartbeat = entityUtil.getInt(MQ_REQUESTED_HEARTBEAT, DEFAULT_REQUESTED_HEARTBEAT);
        int connectionTimeout = entityUtil.getInt(MQ_CONNECTION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT);
        int networkRecoveryInterval = entityUtil.getInt(MQ_NETWORK_RECOVERY_INTERVAL, DEFAULT_NETWORK_RECOVERY_INTERVAL);
        final CustomizableThreadFactory threadFactory = new CustomizableThreadFactory("rmq-connect-factory-");
        factory = new ConnectionFactory();
        factory.setThreadFactory(threadFactory);
        // Credentials, heartbeat, timeout and recovery are applied only when both username and
        // password are non-null; otherwise the factory keeps its library defaults.
        if (username != null && password != null)
        {
            factory.setUsername(username);
            factory.setPassword(password);
            factory.setRequestedHeartbeat(requestedHeartbeat);
            factory.setConnectionTimeout(connectionTimeout);
            // Automatic recovery with topology recovery lets the client reconnect and redeclare
            // what it declared, retrying every networkRecoveryInterval milliseconds.
            factory.setAutomaticRecoveryEnabled(true);
            factory.setNetworkRecoveryInterval(networkRecoveryInterval);
            factory.setTopologyRecoveryEnabled(true);
            LOG.info(String.format("username=%s requestedHeartbeat=%s connectionTimeout=%s networkRecoveryInterval=%s", username,
                    String.valueOf(requestedHeartbeat), connectionTimeout, networkRecoveryInterval));
        }
    }

    /**
     * Calls to {@link Channel#basicPublish(String, String, boolean, boolean, AMQP.BasicProperties, byte[])}<br />
     * Getting {@link Address} with query {@link rmqHostQuery}<br /> by {@link UserPrincipal#getDomainId()} of {@link Session} via {@link SessionHolder#getSession()}<br />
     * {@link Address} is used to create {@link Connection} via {@link ConnectionFactory#newConnection(ExecutorService, List)}<br />
     * via connection {@link Channel} is created<br />
     * {@link Channel} use to send the context and event <br />
     * and sending with {@link KryoSerializer} <br />
     *
     * @param context {@link EventContext}
     * @param event   {@link Object}
     */
    public void publish(EventContext context, Object event)
    {
        // Requires a session with a user on the current thread; the user's domain id selects which
        // brokers to use.
        final UserPrincipal user = SessionHolder.getSession().getUser();

        final List<Address> addresses = new ArrayList<>();
        final Map<String, Object> params = new HashMap<>();
        // The domain id is stored as a string, and parseLong throws NumberFormatException if it is
        // not numeric.
        Long domainId = Long.parseLong(user.getDomainId());
        params.put("domainId", domainId);
        // Each result row adds one host and port Address, and the connection tries the addresses
        // in this order.
        sqlDataEntity.select(rmqHostQuery, params, data -> addresses.add(new Address(data.getString("host"), data.getInt("port"))));

        Connection pubConnection = null;
        Channel pubChannel = null;
        // Fills the EVENTS.%s.%s.AGENT template; for example tenant 7 and user 42 give
        // "EVENTS.7.42.AGENT".
        final String routingKey = String.format(ROUTING_KEY, context.getTenantId(), context.getUserId());

        String correlationId = context.getCorrelationId();
        // Uses the context's correlation id when it has one, and otherwise a random UUID, so every
        // message carries an id for tracing.
        if (correlationId == null)
            correlationId = UUID.randomUUID().toString();

        // Serializes the context and the event together as one two-element array, so the consumer
        // has to deserialize an Object[] in that order.
        byte[] bytes = serializer.serialize(new Object[]{context, event});

        try
        {
            // Opens a new connection on every publish, running its work on the injected executor's
            // thread pool.
            pubConnection = factory.newConnection(executorService.getThreadPoolExecutor(), addresses);
            LOG.info("Created pubConnection: port:{} channelMax:{} frameMax:{} pubConnection:{}",
                     pubConnection.getAddress().getCanonicalHostName() + ":" + pubConnection.getPort(), pubConnection.getChannelMax(),
                     pubConnection.getFrameMax(), pubConnection);
            pubChannel = pubConnection.createChannel();

            // The AMQP expiration is in milliseconds, so an unconsumed message is dropped after
            // 100 seconds.
            AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().correlationId(correlationId).expiration("100000").build();

            // This size line is written only when trace is enabled, although it logs at info
            // level.
            if (LOG.isTraceEnabled())
                LOG.info("basicPublish " + "EXCHANGE_NAME:" + EXCHANGE_NAME + " " + "routingKey:" + routingKey + " size: " + (bytes != null ? bytes.length : 0));

            LOG.info("Sending Event to routingKey : " + routingKey + " with correlationID :" + correlationId);
            // The mandatory flag makes the broker return the message if no queue is bound for this
            // routing key; immediate is false.
            pubChannel.basicPublish(EXCHANGE_NAME, routingKey, true, false, props, bytes);
            LOG.info("Sent Event to routingKey: " + routingKey + " with correlationID :" + correlationId + " with context: " + context.toString());
        }
        catch (IllegalStateException | IOException | TimeoutException e)
        {
            // Logs only the first address, or says none was configured when the query returned no
            // rows.
            LOG.error("Tried to connect to : " + (addresses.isEmpty() ? "no configured address" : addresses.get(0).getHost() + ":" + addresses.get(0).getPort()) + ":" + e);
            // Connection, IO and timeout failures are all rethrown as the same configuration
            // exception with code 1.
            throw new F9RuntimeException(1L, "Configuration Exception. Cannot create RabbitMQ Connection to the configured Servers.");
        }
        finally
        {
            // The channel is closed before its connection, and each close failure is only logged
            // so that it doesn't hide the publish result.
            if (pubChannel != null)
            {
                try
                {
                    pubChannel.close();
                }
                catch (IOException | TimeoutException e)
                {
                    LOG.warn("Error trying to close RMQ publish channel!", e);
                }
            }

            if (pubConnection != null)
            {
                try
                {
                    pubConnection.close();
                }
                catch (IOException e)
                {
                    LOG.warn("Error trying to close RMQ publish connection!", e);
                }
            }
        }
    }

    @Override
    public int getPriority()
    {
        // Shutdown priority 0.
        return 0;
    }

    @Override
    public boolean isSynchronous()
    {
        // Returning false means the shutdown is not treated as synchronous.
        return false;
    }

    @Override
    public void onShutdown(long timeout)
    {
        // Shuts down the executor that supplies connection threads; any later publish needs that
        // executor to open its connection.
        executorService.shutdown();
    }
}
