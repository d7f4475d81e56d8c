/*
 * Builds and owns two pools of auto-recovering RabbitMQ connections, one for publishing and one
 * for subscribing, each holding a list of connections per listener type, and hands callers one
 * connection from the right list. rmqInit runs init once under a lock: init reads hosts,
 * credentials (decrypting an encrypted password when one is set) and timeouts from EntityUtil
 * properties, configures the client ConnectionFactory, builds the subscribe pool and then the
 * publish pool, and schedules a periodic listener cleanup. getConnection picks a list index by
 * consistent hash of a key, by round robin, or as 0, following the strategy stored for that pool
 * and listener type. Registered listeners are closed on shutdown, and the cleanup task closes
 * personal listeners whose user stays disconnected. The property-name setters must be called
 * before rmqInit, because init reads through those names.
 */
package com.syratec.svc.base.rabbitmq;

import com.syratec.core.async.IAsyncMonitor;
import com.syratec.core.common.ConsistentHash;
import com.syratec.core.common.RoundRobinStrategy;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.lifecycle.IShutdownListener;
import com.syratec.crypto.DecryptionException;
import com.syratec.crypto.util.AsymmetricCryptor;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.websocket.WebSocketSessionManager;
import com.google.common.hash.Hashing;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.impl.recovery.AutorecoveringChannel;
import com.rabbitmq.client.impl.recovery.AutorecoveringConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Utility to get a rabbitmq factory configured with configuration properties.
 * <p/>
 * Supports load balanced, fail-over, autocreating connections to multiple
 * rabbitmq servers.
 */
public class RabbitMQConnectionFactory implements IShutdownListener, IRabbitMQResourceInitializer {

    private static final ILogger LOG = Log4jLogger.build(RabbitMQConnectionFactory.class);

    private static final int DEFAULT_REQUESTED_HEARTBEAT = 15;
    private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 5000;
    private static final int DEFAULT_NETWORK_RECOVERY_INTERVAL_MS = 5000;
    /**
     * The value is 27 seconds converted to milliseconds, which is 27000.
     */
    private static final int DEFAULT_CHANNEL_RPC_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(27);
    /**
     * This value is both the initial delay and the delay between cleanup runs, measured from the
     * end of one run to the start of the next.
     */
    private static final int CLEANUP_QUEUES_PERIOD_MS = 60000;
    /**
     * This is the timeout passed to Connection.close, so closing each connection waits at most
     * this long before giving up.
     */
    private static final int RMQ_CONNECTION_TIMEOUT_MS = 1000;
    private static final String CONFIG_ERROR_MSG = "Configuration Error: rabbitmq.scc.hosts is not configured in one of the locations {${catalina.base}/conf/datasource.properties, ${f9-foundation.base}/conf/datasource-override.properties}";
    private static final String PUBLISH = "publish";
    private static final String SUBSCRIBE = "subscribe";
    /**
     * Automatic and topology recovery are both driven by this flag. The casts to
     * AutorecoveringConnection and AutorecoveringChannel depend on it being true.
     */
    private static final boolean IS_AUTOMATIC_RECOVERY_ENABLED = true;

    /**
     * These are the listeners registered through addListener. The set is copy-on-write so that the
     * cleanup task and shutdown can iterate over it while other threads add or remove listeners.
     */
    private Set<RabbitMQListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * The MQ_* fields and the fields after them, up to mqChannelRpcTimeout, hold property key
     * names, not values. The two connection patterns take the listener type name and then
     * "subscribe" or "publish", so EVENT and subscribe give "EVENT.subscribe.connection.count".
     */
    private String MQ_USERNAME = "rabbitmq.username";
    private String MQ_PASSWORD = "rabbitmq.password";
    private String MQ_ENCRYPTED_PASSWORD = "rabbitmq.encryptedPassword";
    private String MQ_HOSTS = "rabbitmq.hosts";
    private String MQ_REQUESTED_HEARTBEAT = "rabbitmq.requestedHeartbeat";
    private String MQ_CONNECTION_TIMEOUT = "rabbitmq.connectionTimeout";
    private String MQ_NETWORK_RECOVERY_INTERVAL = "rabbitmq.networkRecoveryInterval";
    private String mqConnectionsCountProp = "%s.%s.connection.count";
    private String mqConnectionsUseStrategyProp = "%s.%s.connection.strategy";
    private String PRIVATE_KEY = "freedom.encryption.private.key";
    private String mqChannelRpcTimeout = "rabbitmq.channelRpcTimeout";
    private int requestedHeartbeat = DEFAULT_REQUESTED_HEARTBEAT;
    private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT_MS;
    private int networkRecoveryInterval = DEFAULT_NETWORK_RECOVERY_INTERVAL_MS;
    private int channelRpcTimeout = DEFAULT_CHANNEL_RPC_TIMEOUT;

    @Resource(name = "rabbitMQResourceInitializer")
    private RabbitMQResourceInitializer rabbitMQResourceInitializer;

    @Resource(name = "asyncMonitor")
    private IAsyncMonitor asyncMonitor;

    @Resource(name = "rabbitMQExecutorService")
    private ThreadPoolTaskExecutor executorService;

    private ConnectionFactory factory;
    private String username;
    private String password;
    private String encryptedPassword;
    private String keyFilePath;
    private Address[] rmqServerAddresses;
    /**
     * This list holds personal listeners whose user was found disconnected on the previous cleanup
     * run. A listener is closed only if it is still disconnected on the next run.
     */
    private List<RabbitMQListener> disconnected = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService scheduledThreadPool;
    private RabbitMQConnectionPool subscribeConnectionPool;
    private RabbitMQConnectionPool publishConnectionPool;

    @Resource(name = "entityUtil")
    private EntityUtil entityUtil;
    /**
     * Volatile so the unlocked first check in rmqInit sees a true value written by another thread
     * inside the synchronized block.
     */
    private volatile boolean rmqInitialized ;
    /**
     * Keys are the pool type, a dot and the enum name, such as "publish.EVENT". Each pool's
     * strategy is kept here because the enum constants hold only the value written last.
     */
    private final Map<String, RabbitMQConnectionUseStrategy> poolStrategies = new ConcurrentHashMap<>();

    public void init() {

        LOG.info("init()");

        // Host parsing comes first, so a missing or malformed hosts property fails init before
        // anything else is read or created.
        rmqServerAddresses = getMQHosts();

        // get username, password for rabbitmq from configuration
        username = entityUtil.getProperty(getMQ_USERNAME());

        //check if encrypted password is present
        encryptedPassword = entityUtil.getProperty(getMQ_ENCRYPTED_PASSWORD());

        // An encrypted password takes precedence. The plain password property is read only when
        // the encrypted one is absent.
        if (encryptedPassword != null) {
            LOG.info("RabbitMQConnectionFactory: Getting encrypted password from property " + getMQ_ENCRYPTED_PASSWORD());
            keyFilePath = entityUtil.getProperty(getPRIVATE_KEY());
            // When the private key property is missing, the key path comes from a second property,
            // which has its own built-in default resource.
            if (keyFilePath == null) {
                LOG.error("RabbitMQConnectionFactory: KeyFilePath not found as listed in the property " + getPRIVATE_KEY());
                keyFilePath = entityUtil.getProperty("freedom.crypto.master-key", "resource://master-keys/master-key-dev.pem");
                LOG.error("RabbitMQConnectionFactory: Hence loading the file using the default property freedom.crypto.master-key");
            }
            try {
                password = AsymmetricCryptor.decryptString(encryptedPassword, keyFilePath);
                LOG.info("RabbitMQConnectionFactory: Password decrypted successfully");
            } catch (DecryptionException e) {
                LOG.error("RabbitMQConnectionFactory: Unable to decrypt password :", e);
                // Decryption failure aborts init. rmqInit then closes any pools and rethrows
                // unless resource retry is enabled.
                throw new F9RuntimeException("RabbitMQConnectionFactory: Unable to decrypt password :", e);
            }
        } else {
            LOG.info("RabbitMQConnectionFactory: Getting password from property " + getMQ_PASSWORD());
            password = entityUtil.getProperty(getMQ_PASSWORD());
        }


        // Each setting falls back to its DEFAULT_ constant when its property is not set.
        requestedHeartbeat = entityUtil.getInt(getMQ_REQUESTED_HEARTBEAT(), DEFAULT_REQUESTED_HEARTBEAT);
        connectionTimeout = entityUtil.getInt(getMQ_CONNECTION_TIMEOUT(), DEFAULT_CONNECTION_TIMEOUT_MS);
        networkRecoveryInterval = entityUtil.getInt(getMQ_NETWORK_RECOVERY_INTERVAL(), DEFAULT_NETWORK_RECOVERY_INTERVAL_MS);
        channelRpcTimeout = entityUtil.getInt(getMqChannelRpcTimeout(), DEFAULT_CHANNEL_RPC_TIMEOUT);

        CustomizableThreadFactory threadFactory = new CustomizableThreadFactory("rmq-connect-factory-");
        factory = new ConnectionFactory();
        factory.setThreadFactory(threadFactory);
        // The credentials, timeouts, recovery settings and exception handler are applied only when
        // both the username and the password are non-null. Otherwise the factory keeps the client
        // defaults and the pools are still built with them.
        if (username != null && password != null) {
            factory.setUsername(username);
            factory.setPassword(password);
            factory.setRequestedHeartbeat(requestedHeartbeat);
            factory.setConnectionTimeout(connectionTimeout);
            factory.setChannelRpcTimeout(channelRpcTimeout);

            factory.setAutomaticRecoveryEnabled(IS_AUTOMATIC_RECOVERY_ENABLED);
            factory.setNetworkRecoveryInterval(networkRecoveryInterval);
            factory.setTopologyRecoveryEnabled(IS_AUTOMATIC_RECOVERY_ENABLED);

            factory.setExceptionHandler(new FactoryExceptionHandler());

            // The password is logged as a fixed mask, never its value.
            LOG.info("username/password = {}/{} requestedHeartbeat={} connectionTimeout={} networkRecoveryInterval={}",
                    username, "****", String.valueOf(requestedHeartbeat), connectionTimeout, networkRecoveryInterval);
        }

        // The subscribe pool is built before the publish pool. Because of this order, the enum
        // constants end up holding the publish values, as the comment in createConnectionPool
        // describes.
        subscribeConnectionPool = createConnectionPool(SUBSCRIBE);
        publishConnectionPool = createConnectionPool(PUBLISH);

        scheduledThreadPool = asyncMonitor.createScheduledExecutorService(1, "rmq-queue-clean");
        // The cleanup task is scheduled only after both pools exist. It first runs 60 seconds
        // after init.
        scheduledThreadPool.scheduleWithFixedDelay(() -> keepCleanQueues(), CLEANUP_QUEUES_PERIOD_MS, CLEANUP_QUEUES_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

        /**
         * Returns the initialized flag, and logs when it is already set so that repeated rmqInit
         * calls show up in the log.
         */
        private boolean isRMQInitialized() {

            if (rmqInitialized) {
                LOG.info("{} already initialized", getClass().getName());
            }

            return rmqInitialized;
        }
    /**
     * Uses double-checked locking: the unlocked check skips the lock once initialized, and the
     * locked check stops two threads from both running init. On failure it closes and clears both
     * pools. It rethrows only when resource retry is disabled; otherwise it returns false so a
     * later call can try again.
     */
    @Override
    @PostConstruct
    public boolean rmqInit() {

        if (isRMQInitialized()) {
            return rmqInitialized;
        }

        synchronized (this) {

            if (isRMQInitialized()) {
                return rmqInitialized;
            }

            try {

                init();
                rmqInitialized = true;
                LOG.info("{} RMQ init complete", getClass().getName());

            }catch(Exception e){
                LOG.catching(e);
                // The pools are closed even when init failed partway. closeConnectionPool ignores
                // a null pool, which covers failure before or between the two pool creations.
                closeConnectionPool(subscribeConnectionPool);
                closeConnectionPool(publishConnectionPool);
                subscribeConnectionPool = null;
                publishConnectionPool = null;
                if (!rabbitMQResourceInitializer.isRMQResourceRetryEnabled())
                    throw e;
            }
        }
        return rmqInitialized;
    }

    /**
     * The first key is built from the enum's toString form and defaults to the enum's current pool
     * size. The second key comes from the configurable pattern with the enum name and defaults to
     * the first result. Zero or a negative count aborts pool creation.
     */
    private int getConnectionCount(RabbitMQListenerType listenerType, String type) {
        int defaultCount = entityUtil.getInt(new StringBuilder().append(listenerType).append(".").append(type).append(".connection.count").toString(), listenerType.getConnectionPoolSize());
        int count = entityUtil.getInt(String.format(getMqConnectionsCountProp(), listenerType.name(), type), defaultCount);
        if (count <= 0) {
            throw new F9RuntimeException("Count of RabbitMQ connections can't be less than 0.");
        }

        LOG.info("RMQ: connections to {} for {}.{} = {}", Arrays.asList(rmqServerAddresses), listenerType, type, count);

        return count;
    }

    /**
     * Resolves the strategy the same two-step way as getConnectionCount, with the enum's current
     * strategy as the last default. A blank value throws. A value that is not an exact enum
     * constant name, such as "roundrobin" instead of "ROUND_ROBIN", is logged by toStrategy and
     * replaced by the enum's current strategy.
     */
    private RabbitMQConnectionUseStrategy getConnectionsStrategy(RabbitMQListenerType listenerType, String type) {
        String defaultStrategyValue = entityUtil.getProperty(new StringBuilder().append(listenerType).append(".").append(type).append(".connection.strategy").toString(), listenerType.getStrategy().toString());
        String strategyValue = entityUtil.getProperty(String.format(getMqConnectionsUseStrategyProp(), listenerType.name(), type), defaultStrategyValue);
        if (StringUtils.isBlank(strategyValue)) {
            throw new F9RuntimeException("RabbitMQ connections strategy cannot be blank");
        }

        LOG.info("RMQ: connections to {} will user {} strategy for {}.{}", Arrays.asList(rmqServerAddresses), strategyValue, listenerType, type);

        return toStrategy(strategyValue, listenerType.getStrategy());
    }

    /**
     * For each listener type, records the count and strategy, builds one round-robin counter and
     * one consistent hash sized to the count, and opens that many connections. If opening fails,
     * the connections already placed in this pool are closed and the exception propagates.
     * createConnections closes its own partial list first.
     */
    private RabbitMQConnectionPool createConnectionPool(String type) {

        LOG.info("createConnectionPool(type='<>')", type);

        RabbitMQConnectionPool connectionPool = new RabbitMQConnectionPool();
        for (RabbitMQListenerType listenerType : RabbitMQListenerType.values()) {
            int count = getConnectionCount(listenerType, type);
            RabbitMQConnectionUseStrategy strategy = getConnectionsStrategy(listenerType, type);
            // These calls overwrite the shared enum constants, while getConnection reads each
            // pool's own strategy from poolStrategies. Because the publish pool is built after the
            // subscribe pool, the enum ends up holding the publish count and strategy. The
            // subscribe values also become the defaults for publish when no publish keys are set.
            listenerType.setConnectionPoolSize(count);
            listenerType.setStrategy(strategy);
            poolStrategies.put(type + "." + listenerType.name(), strategy);
            // The config map stores each listener type as both key and value.
            connectionPool.getConfig().put(listenerType, listenerType);

            connectionPool.getRoundRobins().put(listenerType.toString(), new RoundRobinStrategy(count));
            connectionPool.getConsistentHashes().put(listenerType.toString(), toConsistentHash(count));

            LOG.info("Initializing {} connections type:{} count:{} strategy:{}", type, listenerType, count, strategy);

            List<Connection> connList;
            try {
                connList = createConnections(count, type);
            } catch (RuntimeException e) {
                closeConnectionPool(connectionPool);
                throw e;
            }
            connectionPool.getConnectionMap().put(listenerType, connList);
        }

        return LOG.infoExit("createConnectionPool returns '<>'", connectionPool);
    }

    /**
     * valueOf is case-sensitive and rejects unknown names. Any such failure is logged and replaced
     * by the given default rather than thrown.
     */
    private RabbitMQConnectionUseStrategy toStrategy(String strategy, RabbitMQConnectionUseStrategy defaultStrategy) {
        if (strategy.isEmpty()) {
            return defaultStrategy;
        } else {
            try {
                return RabbitMQConnectionUseStrategy.valueOf(strategy);
            } catch (Exception e) {
                LOG.error("Invalid RabbitMQConnectionUseStrategy configured. {}", strategy, e);
                return defaultStrategy;
            }
        }
    }

    /**
     * The nodes are the list indexes 0 to count-1, so the value getNode returns can be used
     * directly as an index into the connection list. With count 3 the nodes are 0, 1 and 2. The
     * hash is built with MD5 and the argument 1.
     */
    private ConsistentHash<Integer, Object> toConsistentHash(int count) {
        List<Integer> nodes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            nodes.add(i);
        }
        return new ConsistentHash<>(Hashing.md5(), 1, nodes);
    }

    /**
     * Opens the connections one at a time. If any attempt throws, every connection opened so far
     * in this call is closed before the exception is rethrown.
     */
    private List<Connection> createConnections(int count, String type) {
        LOG.info("createConnections(count='<>', type='<>')", count, type);

        List<Connection> connections = new ArrayList<>(count);
        try {
            for (int i = 0; i < count; i++) {
                connections.add(createConnection(type));
            }
        } catch (RuntimeException e) {
            for (Connection c : connections) {
                closeConnection(c);
            }
            throw e;
        }

        return LOG.infoExit("createConnections returns '<>'", connections);
    }

    /**
     * Throws when the factory has automatic recovery turned off. This guard is what lets
     * createConnection and createChannel cast to the auto-recovering client types.
     */
    private void checkIsAutorecoveryEnabled() {
        if (!factory.isAutomaticRecoveryEnabled()) {
            throw new F9RuntimeException("Auto recovering is disabled!");
        }
    }

    /**
     * Passes the shared executor and the full address array to the client factory, which connects
     * to one of the configured hosts. The identity hash code is used only as a log id. IOException
     * and TimeoutException become an F9RuntimeException, which makes createConnections and
     * createConnectionPool clean up.
     */
    private Connection createConnection(String type) {
        LOG.info("createConnection(type='<>')", type);

        checkIsAutorecoveryEnabled();

        AutorecoveringConnection connection = null;
        try {
            connection = (AutorecoveringConnection) factory.newConnection(executorService.getThreadPoolExecutor(), rmqServerAddresses);
            int connectionId = System.identityHashCode(connection);
            LOG.info("Created {} rabbitmq connection id:{} port:{}:{} channelMax:{} frameMax:{} connection:{}",
                    type, connectionId, connection.getAddress(), connection.getPort(), connection.getChannelMax(),
                    connection.getFrameMax(), connection);
            addShutdownListener(connection);
            // The recovery listener is given the connection it watches, so it can identify that
            // connection when it reports recovery.
            connection.addRecoveryListener(new ConnectionRecoveryListener(connection));
        } catch (IOException | TimeoutException e) {
            LOG.catching(e);
            throw new F9RuntimeException(1L, "Configuration Exception. Cannot create RabbitMQ Connection to the configured Servers.", e);
        }

        return LOG.infoExit("createConnection returns '<>'", connection);
    }

    /**
     * The id is captured once, so the shutdown log line names the same connection as the creation
     * log line.
     */
    private static void addShutdownListener(Connection connection) {
        int id = System.identityHashCode(connection);
        connection.addShutdownListener(cause -> LOG.warn("Shutdown for RabbitMQ connection:{} was completed. {}", id, RabbitMQListenerUtils.detail(cause)));
        LOG.info("ShutdownListener for RabbitMQ connection:{} was created.", id);
    }

    /**
     * Null listeners are ignored. Because the backing set removes duplicates, adding the same
     * listener twice keeps one entry.
     */
    public void addListener(RabbitMQListener listener) {
        if (listener != null)
            this.listeners.add(listener);
    }

    public void removeListener(RabbitMQListener listener) {
        if (listener != null)
            this.listeners.remove(listener);
    }

    /**
     * The hosts property is a comma-separated list of host:port entries. For example,
     * "h1:5672,h2:5673" gives two addresses. An entry with no colon or with more than one colon
     * throws the configuration error, and so does an empty value. A non-numeric port throws
     * NumberFormatException from parseInt.
     */
    private Address[] getMQHosts() {

        LOG.info("getMQHosts()" );

        String rmqHosts = entityUtil.getProperty(getMQ_HOSTS());

        LOG.info("Hosts to be connected: {}", rmqHosts);

        Address[] addresses = null;

        if (rmqHosts != null) {
            // hosts are a comma separated list of host:port entries
            String[] hosts = rmqHosts.split(",");
            if (hosts.length > 0) {

                addresses = new Address[hosts.length];
                for (int i = 0; i < hosts.length; i++) {
                    String[] address = hosts[i].split(":");
                    if (address.length == 2) {
                        LOG.info("{} = {}:{}", MQ_HOSTS, address[0], address[1]);
                        addresses[i] = new Address(address[0], Integer.parseInt(address[1]));
                    } else {
                        throw new F9RuntimeException(CONFIG_ERROR_MSG);
                    }
                }
            } else {
                throw new F9RuntimeException(CONFIG_ERROR_MSG);
            }
        } else {
            throw new F9RuntimeException(CONFIG_ERROR_MSG);
        }

        return LOG.infoExit("getMQHosts returns '<>'", addresses);
    }

    /**
     * Any exception stops the remaining listeners for this run only. It is logged and not
     * rethrown, because an exception escaping the task would stop the fixed-delay schedule from
     * running it again.
     */
    private void keepCleanQueues() {
        long start = System.currentTimeMillis();
        boolean errored = false;

        try {
            LOG.info("Attempting to clean RMQ Queues listeners:{} disconnected:{}", listeners.size(), disconnected.size());

            for (RabbitMQListener listener : listeners) {
                cleanupListenerIfNeeded(listener);
            }

        } catch (Exception e) {
            errored = true;
            LOG.catching(e);
        } finally {
            LOG.info("Finished to clean RMQ Queues listeners:{} disconnected:{} timeTaken:{} errored:{}", listeners.size(), disconnected.size(), (System.currentTimeMillis() - start), errored);
        }
    }

    /**
     * Only personal listeners that have a user name are checked. The first run that finds the user
     * disconnected marks the listener, and the next run closes it and unmarks it if the user is
     * still disconnected. If the user reconnects in between, the mark is cleared, so a brief drop
     * between two runs does not close the queue.
     */
    private void cleanupListenerIfNeeded(RabbitMQListener listener) {
        if (listener.getQueueConfiguration().isPersonalListener()) {

            long orgId = listener.getQueueConfiguration().getOrgId();
            String userName = listener.getQueueConfiguration().getUserName();

            if (userName == null) {
                return;
            }

            WebSocketSessionManager manager = WebSocketSessionManager.getInstance(orgId);

            if (!manager.isUserConnected(userName)) {
                if (disconnected.contains(listener)) {
                    disconnected.remove(listener);
                    closeListener(listener);
                } else {
                    disconnected.add(listener);
                }
            } else {
                disconnected.remove(listener);
            }

        }
    }

    /**
     * Close failures are logged and swallowed, so one failing listener does not stop cleanup or
     * shutdown for the others.
     */
    private static void closeListener(RabbitMQListener listener) {
        try {
            listener.close();
        } catch (Exception ex) {
            LOG.catching(ex);
        }
    }

    public Connection getPublishConnection(RabbitMQListenerType listenerType, String key) {
        return getConnection(PUBLISH, publishConnectionPool, listenerType, key);
    }

    public Connection getSubscribeConnection(RabbitMQListenerType listenerType, String key) {
        return getConnection(SUBSCRIBE, subscribeConnectionPool, listenerType, key);
    }

    /**
     * A null channel from the connection is turned into an exception. The cast relies on
     * checkIsAutorecoveryEnabled having passed.
     */
    public AutorecoveringChannel createChannel(Connection connection) throws IOException {
        checkIsAutorecoveryEnabled();
        Channel channel = connection.createChannel();
        if (channel == null) {
            throw new F9RuntimeException("Could not create a channel on connection: " + RabbitMQListenerUtils.getConnectionInfo(connection));
        }
        LOG.info("Channel was created: {}", RabbitMQListenerUtils.getChannelInfo(channel));
        return (AutorecoveringChannel) channel;
    }

    /**
     * A null listener type is treated as EVENT. The pool's own strategy is looked up first, with
     * the enum's strategy as the fallback. Consistent hashing without a key logs a warning and
     * uses index 0; for example, getNode("user-7") might return 2, which selects the third
     * connection. Round robin cycles through the indexes, and any other strategy always uses 0. An
     * index outside the list throws.
     */
    private Connection getConnection(String type, RabbitMQConnectionPool connectionPool, RabbitMQListenerType listenerType, String key) {
        LOG.info("getConnection type: {}, listenerType: {}, key: {}", type, listenerType, key);

        if (listenerType == null) {
            listenerType = RabbitMQListenerType.EVENT;
        }

        List<Connection> conns = connectionPool.getConnectionMap().get(listenerType);
        int index = 0;

        switch (poolStrategies.getOrDefault(type + "." + listenerType.name(), listenerType.getStrategy())) {
            case CONSISTENT_HASH:
                ConsistentHash<Integer, Object> hash = connectionPool.getConsistentHashes().get(listenerType.toString());
                if (hash == null || key == null) {
                    LOG.warn("ConsistentHash-" + type + " need valid key", new Throwable("ConsistentHash-" + type + " need valid key for type:" + listenerType));
                } else {
                    Integer in = hash.getNode(key);
                    if (in != null) {
                        index = in;
                        LOG.debug("ConsistentHash-{} Index:{}", type, index);
                    }
                }
                break;
            case ROUND_ROBIN:
                RoundRobinStrategy strategy = connectionPool.getRoundRobins().get(listenerType.toString());
                if (strategy != null) {
                    index = strategy.nextIndex();
                    LOG.debug("RoundRobin-sub Index:{} listenerType:{}", index, listenerType);
                }
                break;
            default:
                break;
        }

        // The index comes from a hash or counter sized to the count that the list was built with,
        // so this check fails only when the list is shorter than expected.
        if (conns.size() > index) {
            Connection connection = conns.get(index);
            LOG.info("choosen connection is: {}", RabbitMQListenerUtils.getConnectionInfo(connection));
            return connection;
        }

        throw new F9RuntimeException(1L, "Configuration Exception. Cannot create RabbitMQ Connection to the configured Servers.");
    }

    /**
     * Listeners are closed before the connection pools they use. Both pool closes ignore null
     * pools.
     */
    @PreDestroy
    public void shutdown() {
        LOG.debug("shutdown()");

        for (RabbitMQListener listener : listeners) {
            closeListener(listener);
        }

        closeConnectionPool(subscribeConnectionPool);
        closeConnectionPool(publishConnectionPool);
    }

    private void closeConnectionPool(RabbitMQConnectionPool connectionPool) {
        if (connectionPool == null) {
            return;
        }
        for (List<Connection> list : connectionPool.getConnectionMap().values()) {
            for (Connection c : list) {
                closeConnection(c);
            }
        }
    }


    /**
     * Null connections are skipped. Close errors are logged and swallowed, so closing a pool
     * continues past a connection that is already broken.
     */
    private static void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.close(RMQ_CONNECTION_TIMEOUT_MS);
            }
        } catch (Exception e) {
            LOG.catching(e);
        }
    }

    // Getters and Setters //

    public Address[] getServers() {
        return rmqServerAddresses;
    }

    /**
     * Changing the servers affects only connections created afterwards. Existing pools keep the
     * connections they already opened.
     */
    public void setServers(Address[] servers) {
        rmqServerAddresses = servers;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The factory is updated only if init has already created it. Either way the value applies
     * only to connections opened afterwards.
     */
    public void setUsername(String username) {
        if (factory != null) {
            factory.setUsername(username);
        }
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        if (factory != null) {
            factory.setPassword(password);
        }
        this.password = password;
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
        // Delegates to shutdown, so the platform shutdown hook and @PreDestroy run the same close
        // sequence.
        shutdown();
    }

    public int getRequestedHeartbeat() {
        return requestedHeartbeat;
    }

    /**
     * The factory reads this value only during init, so setting it later does not change the
     * heartbeat on the factory.
     */
    public void setRequestedHeartbeat(int requestedHeartbeat) {
        this.requestedHeartbeat = requestedHeartbeat;
    }

    public String getMQ_USERNAME() {
        return MQ_USERNAME;
    }

    public void setMQ_USERNAME(String MQ_USERNAME) {
        this.MQ_USERNAME = MQ_USERNAME;
    }

    public String getMQ_PASSWORD() {
        return MQ_PASSWORD;
    }

    public void setMQ_PASSWORD(String MQ_PASSWORD) {
        this.MQ_PASSWORD = MQ_PASSWORD;
    }

    public String getMQ_ENCRYPTED_PASSWORD() {
        return MQ_ENCRYPTED_PASSWORD;
    }

    public void setMQ_ENCRYPTED_PASSWORD(String MQ_ENCRYPTED_PASSWORD) {
        this.MQ_ENCRYPTED_PASSWORD = MQ_ENCRYPTED_PASSWORD;
    }

    public String getPRIVATE_KEY() {
        return PRIVATE_KEY;
    }

    public void setPRIVATE_KEY(String PRIVATE_KEY) {
        this.PRIVATE_KEY = PRIVATE_KEY;
    }

    public String getMQ_HOSTS() {
        return MQ_HOSTS;
    }

    public void setMQ_HOSTS(String MQ_HOSTS) {
        this.MQ_HOSTS = MQ_HOSTS;
    }

    public String getMQ_REQUESTED_HEARTBEAT() {
        return MQ_REQUESTED_HEARTBEAT;
    }

    public void setMQ_REQUESTED_HEARTBEAT(String MQ_REQUESTED_HEARTBEAT) {
        this.MQ_REQUESTED_HEARTBEAT = MQ_REQUESTED_HEARTBEAT;
    }

    public String getMQ_CONNECTION_TIMEOUT() {
        return MQ_CONNECTION_TIMEOUT;
    }

    public void setMQ_CONNECTION_TIMEOUT(String MQ_CONNECTION_TIMEOUT) {
        this.MQ_CONNECTION_TIMEOUT = MQ_CONNECTION_TIMEOUT;
    }

    public String getMQ_NETWORK_RECOVERY_INTERVAL() {
        return MQ_NETWORK_RECOVERY_INTERVAL;
    }

    public void setMQ_NETWORK_RECOVERY_INTERVAL(String MQ_NETWORK_RECOVERY_INTERVAL) {
        this.MQ_NETWORK_RECOVERY_INTERVAL = MQ_NETWORK_RECOVERY_INTERVAL;
    }

    public String getMqConnectionsCountProp() {
        return mqConnectionsCountProp;
    }

    public void setMqConnectionsCountProp(String mqConnectionsCountProp) {
        this.mqConnectionsCountProp = mqConnectionsCountProp;
    }

    public String getMqConnectionsUseStrategyProp() {
        return mqConnectionsUseStrategyProp;
    }

    public void setMqConnectionsUseStrategyProp(String mqConnectionsUseStrategyProp) {
        this.mqConnectionsUseStrategyProp = mqConnectionsUseStrategyProp;
    }

    public String getMqChannelRpcTimeout() {
        return mqChannelRpcTimeout;
    }

    public void setMqChannelRpcTimeout(String mqChannelRpcTimeout) {
        this.mqChannelRpcTimeout = mqChannelRpcTimeout;
    }

    public IAsyncMonitor getAsyncMonitor() {
        return asyncMonitor;
    }

    public void setAsyncMonitor(IAsyncMonitor asyncMonitor) {
        this.asyncMonitor = asyncMonitor;
    }

    public ThreadPoolTaskExecutor getExecutorService() {
        return executorService;
    }

    public void setExecutorService(ThreadPoolTaskExecutor executorService) {
        this.executorService = executorService;
    }

    public EntityUtil getEntityUtil() {
        return entityUtil;
    }

    public void setEntityUtil(EntityUtil entityUtil) {
        this.entityUtil = entityUtil;
    }
}
