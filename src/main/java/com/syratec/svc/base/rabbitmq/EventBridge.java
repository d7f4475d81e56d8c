/*
 * Bridges application events between local WebSocket clients and a RabbitMQ exchange. Outgoing
 * events from publish and publishStats are serialized together with their EventContext on a
 * publish pool. Each is sent with a routing key built from tenant, user or broadcast flag, and
 * role, and a publish that fails while RabbitMQ is marked disconnected is cached and resent when
 * the publish channel recovers. Incoming events reach processMethod through listeners of three
 * kinds, one per user, one per organization and role for broadcasts, and one per organization for
 * supervisor statistics. A user's personal listener is created when a WebSocket opens and is
 * counted per user, org and role, so it closes only with that user's last connection. rmqInit must
 * run onInit before anything is published, because onInit builds the executors and the publish
 * channel.
 */
package com.syratec.svc.base.rabbitmq;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.logger.LoggerContextInjector;
import com.syratec.core.async.IAsyncMonitor;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.excp.F9ExceptionCodes;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.lifecycle.IShutdownListener;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.status.interfaces.IServerStatusService;
import com.syratec.core.throttle.concurrency.SynchronizeManager;
import com.syratec.foundation.lock.IF9Lock;
import com.syratec.foundation.lock.LockUtils;
import com.syratec.foundation.lock.local.LocalLockType;
import com.syratec.svc.base.context.EventContext;
import com.syratec.svc.base.counter.RmqMessagesStatisticService;
import com.syratec.svc.base.serialize.KryoSerializer;
import com.syratec.svc.base.websocket.IWebSocketBridge;
import com.syratec.svc.base.websocket.IWebsocketConnectionStateListener;
import com.syratec.svc.common.UserRole;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.impl.recovery.AutorecoveringChannel;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * One instance serves as the processor for every listener it creates, the WebSocket
 * connection-state listener, the shutdown and listener-close listener, and the recovery listener
 * of its publish channel, so the maps below are touched from many threads and are concurrent.
 */
public class EventBridge
		implements IEventBridge, IRabbitMQProcessor, IWebsocketConnectionStateListener, IShutdownListener,
		IRabbitMQListenerCloseEventListener, IRabbitMQResourceInitializer, RecoveryListener, ApplicationContextAware
{

	/**
	 * Every routing key begins with this prefix; see getRoutingKey and getRoutingStatKey.
	 */
	static String prefix = "EVENTS.";
	private static final Logger logger = LogManager.getLogger(EventBridge.class.getName());


	/**
	 * Configuration keys read in onInit through entityUtil, each falling back to the matching
	 * DEFAULT_ value below.
	 */
	public static final String EVENT_BRIDGE_PUBLISH_SERVICE_THREAD_POOL_SIZE
			= "event.bridge.publish.service.threadpool.size";
	public static final String EVENT_BRIDGE_TENANT_SERVICE_THREAD_CORE_POOL_SIZE
			= "event.bridge.tenant.service.core.threadpool.size";
	public static final String EVENT_BRIDGE_TENANT_SERVICE_THREAD_POOL_SIZE = "event.bridge.tenant.service.threadpool.size";
	public static final String EVENT_BRIDGE_STAT_SERVICE_THREAD_CORE_POOL_SIZE
			= "event.bridge.stat.service.core.threadpool.size";
	public static final String EVENT_BRIDGE_STAT_SERVICE_THREAD_POOL_SIZE
			= "event.bridge.stat.service.threadpool.size";
	public static final String EVENT_BRIDGE_SERVICE_THREAD_QUEUE_SIZE
			= "event.bridge.service.threadpool.queue.size";
	public static final String EVENT_BRIDGE_STAT_SERVICE_THREAD_QUEUE_SIZE
			= "event.bridge.stat.service.threadpool.queue.size";
	public static final String EVENT_BRIDGE_STAT_SERVICE_REJECT_OPTION
			= "event.bridge.stat.service.reject.option";

	public static final String EVENT_BRIDGE_USER_SERVICE_THREAD_CORE_POOL_SIZE
			= "event.bridge.user.service.core.threadpool.size";
	public static final String EVENT_BRIDGE_USER_SERVICE_THREAD_POOL_SIZE
			= "event.bridge.user.service.threadpool.size";
	public static final String EVENT_BRIDGE_USER_SERVICE_LOCKS_SIZE
			= "event.bridge.user.service.locks.size";
	public static final String EVENT_BRIDGE_USER_SERVICE_LOCK_TIMEOUT
			= "event.bridge.user.service.lock.timeout";
	
	public static final String EVENT_BRIDGE_EXCHANGE_CHECKING_TIMEOUT
			= "event.bridge.exchange.checking.timeout";

	/**
	 * These two generic defaults size the user pool; the tenant and stat pools have their own.
	 */
	public static final int DEFAULT_EVENT_BRIDGE_SERVICE_THREAD_CORE_POOL_SIZE = 100;

	public static final int DEFAULT_EVENT_BRIDGE_SERVICE_THREAD_POOL_SIZE = 200;

	public static final int DEFAULT_EVENT_BRIDGE_TENANT_SERVICE_THREAD_CORE_POOL_SIZE = 100;

	public static final int DEFAULT_EVENT_BRIDGE_TENANT_SERVICE_THREAD_POOL_SIZE = 200;

	public static final int DEFAULT_EVENT_BRIDGE_STAT_SERVICE_THREAD_CORE_POOL_SIZE = 50;

	public static final int DEFAULT_EVENT_BRIDGE_STAT_SERVICE_THREAD_POOL_SIZE = 50;

	public static final int DEFAULT_EVENT_BRIDGE_PUBLISH_SERVICE_THREAD_POOL_SIZE = 100;

	public static final int DEFAULT_EVENT_BRIDGE_USER_SERVICE_LOCKS_SIZE = 20;

	public static final int DEFAULT_EVENT_BRIDGE_USER_SERVICE_LOCK_TIMEOUT = 3000;

	public static final int DEFAULT_EVENT_BRIDGE_SERVICE_THREAD_QUEUE_SIZE = 3000;

	public static final int DEFAULT_EVENT_BRIDGE_STAT_SERVICE_THREAD_QUEUE_SIZE = 1000;

	public static final boolean DEFAULT_EVENT_BRIDGE_STAT_SERVICE_REJECT_OPTION = true;

	/**
	 * Used with TimeUnit.SECONDS in scheduleExchangeChecking, so the exchange is redeclared every
	 * 300 seconds by default.
	 */
	public static final int DEFAULT_EVENT_BRIDGE_EXCHANGE_CHECKING_TIMEOUT = 300;

	private static final String CAN_T_CREATE_RMQ_LISTENER = "can't create rmq listener";
	/**
	 * Not a UserRole value; it fills the role slot of the key and queue name of the supervisor
	 * statistics broadcast listener.
	 */
	private static final String FAKE_STAT_ROLE = "stat";
	/**
	 * Its host name is appended to queue names, so each host consumes from its own queues.
	 */
	final RabbitMQUtils utils = new RabbitMQUtils();
	private RabbitMQConnectionFactory factory;
	private RabbitMQQueueConfiguration queueConfiguration;
	private KryoSerializer serializer;
	/**
	 * Keyed by createOrgListenerKey(org, role), then by user id, holding each user's personal
	 * listener for that org and role.
	 */
	private final Map<String, Map<String, RabbitMQListener>> listeners = new ConcurrentHashMap<>();
	private IWebSocketBridge bridge;
	/**
	 * Keyed by createOrgListenerKey(org, role), or (org, FAKE_STAT_ROLE) for the statistics
	 * listener; one broadcast listener per key.
	 */
	private final Map<String, RabbitMQListener> broadcastListeners = new ConcurrentHashMap<>();
	/**
	 * Open WebSocket connections per user, org and role; the personal listener is closed when the
	 * count reaches zero in onClose.
	 */
	private final Map<String, AtomicInteger> counters = new ConcurrentHashMap<>();
	/**
	 * Replaced under synchronized(this) in onInit and read by every PublishTask.
	 */
	private Channel publishChannel = null;
	/**
	 * Used only by the periodic exchange redeclaration in scheduleExchangeChecking.
	 */
	private AutorecoveringChannel subChannel = null;
	private SynchronizeManager synchronizeManager;

	private ExecutorService publishTaskExecutor;

	@Resource(name = "serverStatusServiceImpl")
	private IServerStatusService serverStatusService;
	@Resource
	private IAsyncMonitor asyncMonitor;
	@Resource
	private RabbitMQListenerFactory rabbitMQListenerFactory;
	/**
	 * Becomes true only after onInit has finished without throwing.
	 */
	private boolean rmqInitialized;
	@Resource(name = "rabbitMQResourceInitializer")
	private RabbitMQResourceInitializer rabbitMQResourceInitializer;
	private static final int CACHE_CAPACITY = 1000;
	/**
	 * Failed publishes keyed by the correlation id of the failed attempt; soft values and the size
	 * cap let entries be evicted before recovery resends them.
	 */
	private Cache<String, PublishTask> missedTicketsCache;

	@Resource(name = "entityUtil")
	private EntityUtil entityUtil;

	private ExecutorService tenantService;
	private ExecutorService statService;
	private ExecutorService userService;

	private IConsumerTaskFactory taskFactory;

	private RmqMessagesStatisticService counter;

	private ApplicationContext applicationContext;

	/**
	 * computeIfAbsent creates the empty per-role map on first lookup, which createListener relies
	 * on when it calls listeners.get(...).put without a null check.
	 */
	private RabbitMQListener getListener(String userRole, String userId, String orgId) {
		logger.entry("getListener", userId, orgId);
		Map<String, RabbitMQListener> map =
				listeners.computeIfAbsent(createOrgListenerKey(orgId, userRole), s -> new ConcurrentHashMap<>());
		RabbitMQListener listener = map.get(userId);
		return logger.isTraceEnabled() ? logger.exit(listener) : listener;
	}

	private boolean isRMQInitialized() {
		if(rmqInitialized) {
			logger.info("{} already initialized", getClass().getName());
		}
		return rmqInitialized;
	}

	/**
	 * Double-checked initialization: the unsynchronized check skips the lock once initialized, and
	 * the check inside synchronized(this) stops two callers from both running onInit.
	 */
	@PostConstruct
	@Override
	public boolean rmqInit() {
		if (isRMQInitialized()) {
			return rmqInitialized;
		}
		synchronized (this) {
			if (isRMQInitialized()) {
				return rmqInitialized;
			}
			try {
				onInit();
				rmqInitialized = true;
				logger.info("{} RMQ init complete", getClass().getName());
			} catch (Exception e) {
				logger.catching(e);
				// With resource retry enabled the failure is swallowed and false is returned,
				// leaving rmqInitialized false so a later rmqInit call runs onInit again.
				if (!rabbitMQResourceInitializer.isRMQResourceRetryEnabled()) {
					throw e;
				}
			}
		}
		return rmqInitialized;
	}

	/**
	 * (Re)creates the publish channel and declares the exchange on it.
	 */
	protected Channel reCreatePublishChannel() {
		logger.entry("reCreatePublishChannel");

		String hostName = utils.getLocalHostName();
		AutorecoveringChannel channel = null;
		try {
			Connection pubConn = factory.getPublishConnection(RabbitMQListenerType.EVENT, "EventBridge");
			channel = factory.createChannel(pubConn);

			// Host-specific name handed to the recovery, return and shutdown listeners registered
			// below.
			String queueName = queueConfiguration.getQueueName() + hostName;
			RecoveryListener recoveryListener = RabbitMQListenerUtils.createFdmStatusWatcherRecoveryListener(channel,
					queueName, serverStatusService);
			channel.addRecoveryListener(recoveryListener);
			// The exchange is declared only when one is configured; otherwise the channel is
			// returned without a declaration.
			if (queueConfiguration.getExchangeName() != null) {
				try {
					channel.exchangeDeclare(queueConfiguration.getExchangeName(),
							queueConfiguration.getExchangeType(), queueConfiguration.isDurable());
					if (logger.isDebugEnabled()) {
						logger.debug("declared exchangeName: " + queueConfiguration.getExchangeName()
								+ " exchangeType: " + queueConfiguration.getExchangeType());
					}
				} catch (Exception ex) {
					logger.catching(ex);
					logger.error("Exchange with same name exists with different type. deleting."
							+ ex.getMessage());
					if (channel != null) {
						channel.removeRecoveryListener(recoveryListener);
						channel.abort();
					}
					channel = factory.createChannel(pubConn);
					channel.exchangeDelete(queueConfiguration.getExchangeName());
					channel.abort();
					channel = factory.createChannel(pubConn);
					channel.addRecoveryListener(recoveryListener);
					logger.error("Exchange with same name exists with different type. deleted, recreating.");
					channel.exchangeDeclare(queueConfiguration.getExchangeName(),
							queueConfiguration.getExchangeType(), queueConfiguration.isDurable());
					if (logger.isDebugEnabled()) {
						logger.debug("declared exchangeName: " + queueConfiguration.getExchangeName()
								+ " exchangeType: " + queueConfiguration.getExchangeType());
					}
				}
			}
			// Registers the bridge so that handleRecovery resends cached publishes when this
			// channel is recovered.
			channel.addRecoveryListener(this);

			// Needed because PublishTask publishes with mandatory set, so a message no queue is
			// bound for comes back here and is logged.
			RabbitMQListenerUtils.addReturnListener(channel, queueName,
					(replyCode, replyText, exchange, routingKey, properties, body) -> logger
							.error("could not send Event: Reply code :" + replyCode + " replyText : "
									+ replyText + " Exchange name : " + exchange + " Routing name : "
									+ routingKey));

			FDMShutdownListener fdmShutdownListener = new FDMShutdownListener(queueName,
					channel.getChannelNumber());
			// Only a close the application did not start marks RabbitMQ as disconnected;
			// completeAfterRecovery caches failed publishes only while that flag is false.
			RabbitMQListenerUtils.addShutdownListener(channel, queueName,
					cause -> {
						if (!cause.isInitiatedByApplication()) {
							serverStatusService.setVCCRabbitMQConnected(false);
						}
						fdmShutdownListener.shutdownCompleted(cause);
					});
			// Reached only after every listener is in place, so a freshly built channel marks
			// RabbitMQ connected again.
			serverStatusService.setVCCRabbitMQConnected(true);

			if (logger.isInfoEnabled()) {
				logger.info("Publish Channel exchange and queue declared exchangeName: "
						+ queueConfiguration.getExchangeName() + " exchangeType: "
						+ queueConfiguration.getExchangeType() + " queueName: " + queueName);
			}
			return channel;
		} catch (Exception e) {
			logger.throwing(e);
			// Every failure, including those of the retry path above, surfaces as one runtime
			// exception.
			throw F9ExceptionCodes.f9RuntimeException(5004L, e);
		}
	}

	/**
	 * Each executor and the task factory is built only when still null, so a repeated onInit after
	 * a failed rmqInit reuses them; the cache, publish channel and check channel are created anew
	 * on every run.
	 */
	public void onInit() {
		missedTicketsCache = CacheBuilder.newBuilder().softValues().maximumSize(CACHE_CAPACITY).build();
		// Single pool that runs every PublishTask, both normal and statistics events.
		if (publishTaskExecutor == null) {
			int poolSize = entityUtil
					.getInt(EVENT_BRIDGE_PUBLISH_SERVICE_THREAD_POOL_SIZE, DEFAULT_EVENT_BRIDGE_PUBLISH_SERVICE_THREAD_POOL_SIZE);

			publishTaskExecutor = asyncMonitor.createExecutorService(poolSize, "rmq-publish");
		}

		// The tenant pool runs the broadcast listeners' consumers; it shares its queue size key
		// with the user pool.
		if (tenantService == null) {
			int corePoolSize = entityUtil
					.getInt(EVENT_BRIDGE_TENANT_SERVICE_THREAD_CORE_POOL_SIZE, DEFAULT_EVENT_BRIDGE_TENANT_SERVICE_THREAD_CORE_POOL_SIZE);
			int poolSize = entityUtil
					.getInt(EVENT_BRIDGE_TENANT_SERVICE_THREAD_POOL_SIZE, DEFAULT_EVENT_BRIDGE_TENANT_SERVICE_THREAD_POOL_SIZE);
			int queueSize = entityUtil
					.getInt(EVENT_BRIDGE_SERVICE_THREAD_QUEUE_SIZE, DEFAULT_EVENT_BRIDGE_SERVICE_THREAD_QUEUE_SIZE);
			tenantService =
					asyncMonitor.createLimitedCachedExecutorService("eventbridge-tenant", corePoolSize, poolSize, queueSize, false);
		}

		// The stat pool is the only one whose last flag comes from configuration; the tenant and
		// user pools pass false.
		if (statService == null) {
			int corePoolSize = entityUtil
					.getInt(EVENT_BRIDGE_STAT_SERVICE_THREAD_CORE_POOL_SIZE, DEFAULT_EVENT_BRIDGE_STAT_SERVICE_THREAD_CORE_POOL_SIZE);
			int poolSize =
					entityUtil.getInt(EVENT_BRIDGE_STAT_SERVICE_THREAD_POOL_SIZE, DEFAULT_EVENT_BRIDGE_STAT_SERVICE_THREAD_POOL_SIZE);
			int queueSize =
					entityUtil.getInt(EVENT_BRIDGE_STAT_SERVICE_THREAD_QUEUE_SIZE, DEFAULT_EVENT_BRIDGE_STAT_SERVICE_THREAD_QUEUE_SIZE);

			boolean rejectStats = entityUtil
					.getBoolean(EVENT_BRIDGE_STAT_SERVICE_REJECT_OPTION, DEFAULT_EVENT_BRIDGE_STAT_SERVICE_REJECT_OPTION);

			statService =
					asyncMonitor.createLimitedCachedExecutorService("eventbridge-stat", corePoolSize, poolSize, queueSize, rejectStats);
		}

		// The user pool runs personal listeners; their core and max sizes fall back to the generic
		// defaults of 100 and 200.
		if (userService == null) {
			int corePoolSize = entityUtil
					.getInt(EVENT_BRIDGE_USER_SERVICE_THREAD_CORE_POOL_SIZE, DEFAULT_EVENT_BRIDGE_SERVICE_THREAD_CORE_POOL_SIZE);
			int poolSize =
					entityUtil.getInt(EVENT_BRIDGE_USER_SERVICE_THREAD_POOL_SIZE, DEFAULT_EVENT_BRIDGE_SERVICE_THREAD_POOL_SIZE);
			int queueSize =
					entityUtil.getInt(EVENT_BRIDGE_SERVICE_THREAD_QUEUE_SIZE, DEFAULT_EVENT_BRIDGE_SERVICE_THREAD_QUEUE_SIZE);
			userService =
					asyncMonitor.createLimitedCachedExecutorService("eventbridge-user", corePoolSize, poolSize, queueSize, false);
		}

		// Passed only to personal listeners; broadcast and stat listeners get null.
		if (taskFactory == null) {
			int locksSize = entityUtil
					.getInt(EVENT_BRIDGE_USER_SERVICE_LOCKS_SIZE, DEFAULT_EVENT_BRIDGE_USER_SERVICE_LOCKS_SIZE);
			int lockTimeout = entityUtil
					.getInt(EVENT_BRIDGE_USER_SERVICE_LOCK_TIMEOUT, DEFAULT_EVENT_BRIDGE_USER_SERVICE_LOCK_TIMEOUT);

			taskFactory = new EventsOrderingConsumerTaskFactory(locksSize, lockTimeout);

		}

		// The statistics bean is optional; if it is absent, counter stays null and is handed to
		// the listener factory as null.
		try {
			counter = (RmqMessagesStatisticService) applicationContext
					.getBean("rmqMessagesStatisticService");
		} catch (NoSuchBeanDefinitionException nsbde) {
			logger.info("no rmqMessagesStatisticService bean");
		} catch (Exception e) {
			logger.warn("some problem with rmqMessagesStatisticService bean", e);
		}

		// Runs last among the setup steps, so publishes find the executors already built; the lock
		// matches the one rmqInit holds.
		synchronized (this) {
			publishChannel = reCreatePublishChannel();
		}
		scheduleExchangeChecking();
	}

	/**
	 * Opens its own channel on the subscribe connection and redeclares the exchange on a fixed
	 * delay. An exception would stop a scheduleWithFixedDelay task for good, so each run catches
	 * and logs its own failures.
	 */
	private void scheduleExchangeChecking() {
		try {
			Connection conn = factory.getSubscribeConnection(RabbitMQListenerType.EVENT, "EventBridge");
			subChannel = factory.createChannel(conn);
			subChannel.addShutdownListener(
					new FDMShutdownListener(queueConfiguration.getExchangeName(), subChannel.getChannelNumber()));
			subChannel.addRecoveryListener(
					new ChannelRecoveryListener(subChannel, queueConfiguration.getExchangeName()));
		} catch (Exception e) {
			logger.throwing(e);
			throw F9ExceptionCodes.f9RuntimeException(5004L, e);
		}
		int delay = entityUtil
				.getInt(EVENT_BRIDGE_EXCHANGE_CHECKING_TIMEOUT, DEFAULT_EVENT_BRIDGE_EXCHANGE_CHECKING_TIMEOUT);
		ScheduledExecutorService scheduler = asyncMonitor.createScheduledExecutorService(1, "eventbridge-check");
		scheduler.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					logger.trace("redeclare exchange: {};channel: {}", queueConfiguration.getExchangeName(),
							subChannel.isOpen());
					// The run is skipped while the channel is closed, so only an open channel
					// redeclares.
					if (subChannel.isOpen()) {
						subChannel.exchangeDeclare(queueConfiguration.getExchangeName(),
								queueConfiguration.getExchangeType(), queueConfiguration.isDurable());
					}
				} catch (Exception e) {
					logger.throwing(e);
				}
			}
		}, delay, delay, TimeUnit.SECONDS);
	}

	/**
	 * For example, org d7 and role SUPERVISOR give d7_SUPERVISOR.
	 */
	private String createOrgListenerKey(String domainId, String role) {
		return domainId + "_" + role;
	}

	/**
	 * Check, lock, check again. The unlocked test makes the common case cheap, and the retest
	 * under the org lock stops two connections of one org from both creating a listener. If lock()
	 * returns false, nothing is created and no error is raised.
	 */
	private void createBroadcastListener(String orgId, String role) {
		String listenerKey = createOrgListenerKey(orgId, role);
		if (!broadcastListeners.containsKey(listenerKey)) {
			logger.info("Broadcast listener missing for key " + listenerKey);
			IF9Lock lock =
					synchronizeManager.getOrgLocalLock(orgId, null, LocalLockType.CREATE_BROADCAST_MESSAGE_LISTENER);

			try {
				if (lock.lock()) {
					if (!broadcastListeners.containsKey(listenerKey)) {
						RabbitMQListener listener = createBroadcastListenerImpl(orgId, role);
						logger.info("Broadcast listener for key " + listenerKey + " created");
						broadcastListeners.put(listenerKey, listener);
						// Only a supervisor's first connection in an org also creates the
						// statistics listener, stored under org_stat.
						if (role.equals(UserRole.SUPERVISOR.name())) {
							RabbitMQListener statListener = createBroadcastStatListenerImpl(orgId);
							String statListenerKey = createOrgListenerKey(orgId, FAKE_STAT_ROLE);
							broadcastListeners.put(statListenerKey, statListener);
							logger.info("Broadcast listener for key " + statListenerKey + " created");
						}
					}
				}
			} catch (InterruptedException e) {
				logger.info("Waiting lock is interrupted");
				Thread.currentThread().interrupt();
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Builds a broadcast listener on a copy of the queue configuration, so the shared
	 * configuration is not changed. For org d7 and role R it binds routing key EVENTS.d7.ALL.R to
	 * queue <base>.R.<host>. A listener that is null or not open becomes an F9RuntimeException.
	 */
	private RabbitMQListener createBroadcastListenerImpl(String domainId, String userRole) {

		logger.entry("createBroadcastListenerImpl", domainId, userRole);
		String routingKey = getRoutingKey(userRole, null, domainId, true);
		RabbitMQQueueConfiguration queueConfig = queueConfiguration.clone();
		queueConfig.setListenerType(RabbitMQListenerType.EVENT);
		String queueName =
				String.join(".", Arrays.asList(queueConfig.getQueueName(), userRole, utils.getLocalHostName()));
		queueConfig.setQueueName(queueName);

		RabbitMQListener listener = rabbitMQListenerFactory
				.create(factory, this, queueConfig, 10, routingKey, true, tenantService, null, counter);

		if (listener != null && listener.isOpen()) {
			logger.trace("broadcast listener created routingKey: {} queueName: {} queueConfig: {}",
					routingKey, queueName, queueConfig);
			return listener;
		} else {
			String error = CAN_T_CREATE_RMQ_LISTENER;
			logger.error(error);
			throw new F9RuntimeException(error);
		}
	}

	/**
	 * Same as createBroadcastListenerImpl but bound to EVENTS.<org>.STAT.SUPERVISOR on queue
	 * <base>.stat.<host>, consumed on the stat pool. This matches the key publishStats produces.
	 */
	private RabbitMQListener createBroadcastStatListenerImpl(String domainId) {

		logger.entry("createBroadcastStatListenerImpl", domainId);
		String routingKey = getRoutingStatKey(UserRole.SUPERVISOR.name(), domainId);
		RabbitMQQueueConfiguration queueConfig = queueConfiguration.clone();
		queueConfig.setListenerType(RabbitMQListenerType.EVENT);
		String queueName =
				String.join(".", Arrays.asList(
						queueConfig.getQueueName(), FAKE_STAT_ROLE, utils.getLocalHostName()));

		queueConfig.setQueueName(queueName);

		RabbitMQListener listener = rabbitMQListenerFactory
				.create(factory, this, queueConfig, 10, routingKey, true, statService, null, counter);

		if (listener != null && listener.isOpen()) {
			logger.trace("broadcast stat listener created routingKey: {} queueName: {} queueConfig: {}",
					routingKey, queueName, queueConfig);
			return listener;
		} else {
			String error = CAN_T_CREATE_RMQ_LISTENER;
			logger.error(error);
			throw new F9RuntimeException(error);
		}
	}

	/**
	 * Needs a session with a user on the calling thread. It makes sure the org's broadcast
	 * listener exists and finds or creates the user's personal listener under the per-user lock
	 * that onClose also takes. It then counts one more connection and returns the listener.
	 */
	public RabbitMQListener createListener(String userRole) {

		logger.entry("createListener", userRole);
		Session session = SessionHolder.getSession();

		UserPrincipal user = session.getUser();
		String id = user.getId();
		String domainId = user.getDomainId();
		createBroadcastListener(domainId, userRole);
		RabbitMQListener listener = getListener(userRole, id, domainId);

		if (listener == null) {
			IF9Lock lock = synchronizeManager.getUserLocalLock(id, "RMQL", LocalLockType.CREATE_MESSAGE_LISTENER);
			LockUtils.lockOrThrow(lock);
			try {
				// Looked up again under the lock, so a listener created by a concurrent call for
				// the same user is reused instead of duplicated.
				listener = getListener(userRole, id, domainId);
				if (listener == null) {
					String routingKey = getRoutingKey(userRole, id, domainId, false);
					RabbitMQQueueConfiguration queueConfig = queueConfiguration.clone();
					queueConfig.setListenerType(RabbitMQListenerType.EVENT);
					// Personal queue name, e.g. <base>.d7.u1.R.<host> for domain d7, user u1 and
					// role R.
					String queueName = String.join(".", Arrays.asList(queueConfig.getQueueName(), domainId, id,
							userRole, utils.getLocalHostName()));
					queueConfig.setQueueName(queueName);
					queueConfig.setHasRoutingKey(true);
					queueConfig.setPersonalListener(true);
					listener = rabbitMQListenerFactory.create(factory, this, queueConfig, 1, routingKey, true,
							userService, taskFactory, counter);

					if (listener != null && listener.isOpen()) {
						listener.setListener(this);
						// The per-role map is always present here because getListener above
						// created it.
						listeners.get(createOrgListenerKey(domainId, userRole)).put(id, listener);
						if (logger.isTraceEnabled()) {
							logger.trace(
									"RabbitMQListener initialized exchangeName: " + queueConfig.getExchangeName()
											+ " queueName: " + queueName + " routingKey:" + routingKey
											+ " domainId:" + domainId + " userId:" + id);
						}
					} else {
						String error = CAN_T_CREATE_RMQ_LISTENER;
						logger.error(error);
						throw new F9RuntimeException(error);
					}
				}
			} finally {
				lock.unlock();
			}
		}
		// The count is kept per user, org and role.
		String counterKey = id + domainId + userRole;
		// now check how many connections we have. The listener is looked up again under the lock
		// that onClose holds, so one that onClose has just closed is never handed out.
		boolean closedMeanwhile;
		IF9Lock lock = synchronizeManager.getUserLocalLock(id, "RMQL", LocalLockType.CREATE_MESSAGE_LISTENER);
		LockUtils.lockOrThrow(lock);
		try {
			// The listener counts as closed meanwhile when the map holds no entry or a different
			// instance than the one about to be returned.
			closedMeanwhile = getListener(userRole, id, domainId) != listener;
			if (!closedMeanwhile) {
				// Get-then-put is race-free here because every change to this user's counters runs
				// under the same user lock.
				AtomicInteger integer = counters.get(counterKey);
				if (integer == null) {
					integer = new AtomicInteger(0);
					counters.put(counterKey, integer);
				}
				integer.addAndGet(1);
			}
		} finally {
			lock.unlock();
		}
		if (closedMeanwhile) {
			// Starts over, creating a new listener and counting the connection against it instead
			// of the closed one.
			return createListener(userRole);
		}

		return listener;
	}

	/**
	 * Handles each delivery from the listeners: the body holds the two-element array that
	 * PublishTask.process serialized, event context first and payload second. The event goes to
	 * local WebSocket clients through bridge.publishLocal, and null is returned.
	 */
	@Override
	public byte[] processMethod(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
			byte[] body) {
		logger.entry("processMethod", consumerTag);
		Object[] objects = (Object[]) serializer.deserialize(body);
		EventContext context = (EventContext) objects[0];
		Object eventData = objects[1];
		try {
			// Fills the correlation id from the AMQP properties only when the context has none, so
			// an id already in the context wins.
			if (context != null && context.getCorrelationId() == null
					&& properties.getCorrelationId() != null) {
				context.setCorrelationId(properties.getCorrelationId());
			}
			LoggerContextInjector.injectEventContext(context);
			if (logger.isTraceEnabled()) {
				logger.trace("bridge.publishLocal context: " + context);
			}
			logger.info("Recieved Event to route : " + envelope.getRoutingKey()
					+ " with correlationID :" + properties.getCorrelationId());
			bridge.publishLocal(context, eventData);
		} finally {
			// Cleared in finally so the next message handled on the same consumer thread does not
			// log under this event's context.
			LoggerContextInjector.clearContext();
		}
		return null;
	}

	/**
	 * Serializes an event and publishes it to the exchange; kept for resending after channel recovery on failure.
	 */
	class PublishTask implements Runnable {

		EventBridge bridge;
		Session session;
		String userRole;
		EventContext context;
		Object eventData;
		/**
		 * Set when this task is first cached after a failure, so a resend that fails again is not
		 * cached a second time.
		 */
		boolean sentOnRecovery;
		/**
		 * Chooses the statistics routing key in process instead of the user or broadcast key.
		 */
		private boolean isStatistic;


		/**
		 * The session is captured on the submitting thread, because pool threads have none of
		 * their own.
		 */
		public PublishTask(EventBridge bridge, Session session, String userRole, EventContext context,
				Object eventData) {
			this(bridge, session, userRole, context, eventData, false);
		}

		public PublishTask(EventBridge bridge, Session session, String userRole, EventContext context,
				Object eventData, boolean forStat) {
			logger.entry("PublishTask", context);
			this.bridge = bridge;
			this.session = session;
			this.userRole = userRole;
			this.context = context;
			this.eventData = eventData;
			this.sentOnRecovery = false;
			this.isStatistic = forStat;
		}

		/**
		 * Installs the captured session only if the pool thread has none and clears only what it
		 * installed. Every exception, including the one process throws on a failed publish, is
		 * logged here so the pool thread survives.
		 */
		@Override
		public void run() {
			boolean set = false;
			try {
				if (SessionHolder.getSession() == null) {
					SessionHolder.setSession(session);
					set = true;
				}
				LoggerContextInjector.injectEventContext(context);
				process();
			} catch (Exception e) {
				logger.catching(e);
			} finally {
				if (set) {
					SessionHolder.clearContext();
				}
				LoggerContextInjector.clearContext();
			}
		}

		private void process() {

			long startTime = System.currentTimeMillis();

			String routingKey = null;
			// A statistics task gives EVENTS.<tenant>.STAT.<role>. Any other task gives
			// EVENTS.<tenant>.ALL.<role> when broadcast, or EVENTS.<tenant>.<user>.<role> when
			// not.
			if (isStatistic) {
				routingKey = bridge.getRoutingStatKey(this.userRole, this.context.getTenantId());
			} else {
				routingKey = bridge.getRoutingKey(this.userRole, this.context.getUserId(),
						this.context.getTenantId(), this.context.isBroadCast());
			}
			Map<String, Object> headers = new HashMap<String, Object>();
			// A fresh id is made on every attempt, so a resend after recovery carries a new
			// correlation id, not the one its cache entry was keyed by.
			String corrId = UUID.randomUUID().toString();
			headers.put(LoggerContextInjector.Fields.CORRELATION_ID.name, corrId);
			String txId = LoggerContextInjector.getLogContextValue(LoggerContextInjector.Fields.TX_ID);
			if (txId != null) {
				headers.put(LoggerContextInjector.Fields.TX_ID.name, txId);
			}

			// This layout, context then payload, is what processMethod expects when it unpacks the
			// body.
			Object[] objects = new Object[]{context, eventData};
			byte[] bytes = serializer.serialize(objects);
			boolean error = false;

			// AMQP expiration is a per-message TTL in milliseconds, so an event left unconsumed on
			// a queue expires after 100 seconds.
			AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().correlationId(corrId).headers(headers)
					.expiration("100000").build();
			try {
				logger.info("Sending Event to exchangeName: {} routingKey: {} correlationID: {} size: {}",
						queueConfiguration.getExchangeName(), routingKey, corrId, bytes != null ? bytes.length : 0);
				// The third argument is mandatory=true, so unroutable events return to the return
				// listener installed in reCreatePublishChannel.
				bridge.publishChannel
						.basicPublish(queueConfiguration.getExchangeName(), routingKey, true, false, props, bytes);
			} catch (IOException | AlreadyClosedException e) {
				logger.catching(e);
				// The first failure of this task hands it to completeAfterRecovery under the
				// failed attempt's correlation id; the task still ends with an exception, which
				// run logs.
				if (!sentOnRecovery) {
					sentOnRecovery = true;
					bridge.completeAfterRecovery(corrId, this);
				}
				error = true;
				throw new F9RuntimeException("Could not connect to RabbitMQ.");
			} finally {
				// Publishes that take over a second are logged at debug level with the routing
				// details and the session's token id, if any.
				long timeTaken = System.currentTimeMillis() - startTime;
				if ((timeTaken) > 1000) {
					logger.debug(
							"PublishTask-slow timeTaken: {}ms exchangeName: {} routingKey: {} correlationID: {} {} {}",
							timeTaken, queueConfiguration.getExchangeName(), routingKey, corrId,
							error ? "erroredOut" : "",
							(SessionHolder.getSession() != null ? " tokenId:" + SessionHolder.getSession().getTokenId()
									: ""));
				}
				logger.trace("PublishTask timeTaken: {}ms {}", timeTaken, error ? " erroredOut" : "");
			}
		}

	}

	/**
	 * Caches the task only while the status service reports RabbitMQ disconnected; otherwise the
	 * failed event is not kept. It holds the same lock as handleRecovery, so a task is either in
	 * the snapshot being resent or left for the next recovery.
	 */
	private void completeAfterRecovery(String key, PublishTask task) {
		synchronized (missedTicketsCache) {
			if (!serverStatusService.isVCCRabbitMQConnected()) {
				missedTicketsCache.put(key, task);
			}
		}
	}

	/**
	 * Always uses the SUPERVISOR role with the statistics flag. For tenant d7 the routing key is
	 * EVENTS.d7.STAT.SUPERVISOR, the key the org's stat broadcast listener is bound to.
	 */
	@Override
	public void publishStats(EventContext context, Object eventData) {
		logger.entry("publish", context);
		publishTaskExecutor.submit(new PublishTask(this, SessionHolder.getSession(),
				UserRole.SUPERVISOR.name(), context, eventData, true));

	}

	/**
	 * Returns as soon as the task is queued; publish failures are logged on the pool thread and
	 * never reach the caller.
	 */
	@Override
	public void publish(String userRole, EventContext context, Object eventData) {
		logger.entry("publish", userRole, context);
		publishTaskExecutor
				.submit(new PublishTask(this, SessionHolder.getSession(), userRole, context, eventData));
	}

	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}


	/**
	 * Each WebSocket open counts as one connection through createListener, so N open tabs of one
	 * user and role need N closes before the listener is closed.
	 */
	@Override
	public void onOpen(String userRole, String url) {
		createListener(userRole);
	}

	/**
	 * Errors do not touch listeners or counters; only onClose releases a connection.
	 */
	@Override
	public void onError(Throwable t, String url) {
	}

	/**
	 * Drops one connection for the user, org and role under the lock createListener uses. When the
	 * count falls to zero, the listener is closed. Its map entry and counter are removed in
	 * finally even if close fails, and the failure is then rethrown as an F9RuntimeException.
	 */
	@Override
	public void onClose(String userRole, UserPrincipal user, String url) {
		logger.entry("onClose", userRole, url);

		String id = user.getId();
		String domainId = user.getDomainId();
		String counterKey = id + domainId + userRole;

		IF9Lock lock = synchronizeManager.getUserLocalLock(id, "RMQL", LocalLockType.CREATE_MESSAGE_LISTENER);
		LockUtils.lockOrThrow(lock);
		try {
			AtomicInteger integer = counters.get(counterKey);
			if (integer == null) {
				// No counter means no connection was counted for this key, for example after
				// onShutdown cleared them, so nothing is done.
				return;
			}
			RabbitMQListener listener = getListener(userRole, id, domainId);
			if (listener == null) {
				// With the listener already gone, the counter is left as it is and not
				// decremented.
				return;
			}
			if (integer.decrementAndGet() <= 0) {
				try {
					listener.close();
				} catch (Throwable t) {
					if (logger.isTraceEnabled()) {
						logger.trace("Unable to close listener. " + t.getMessage());
					}
					throw new F9RuntimeException(t.getMessage());
				} finally {
					Map<String, RabbitMQListener> map = listeners.get(createOrgListenerKey(domainId, userRole));
					if (map != null) {
						map.remove(id);
					}
					try {
						counters.remove(counterKey);
					} catch (Throwable t) {
						logger.catching(t);
					}
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * For example, domain d7, user u1 and role SUPERVISOR give EVENTS.d7.u1.SUPERVISOR, or
	 * EVENTS.d7.ALL.SUPERVISOR when broadcast; the user id is ignored when broadcasting.
	 */
	static String getRoutingKey(String userRole, String userId, String domainId, boolean isBroadCast) {
		return prefix + domainId + (isBroadCast ? ".ALL" : "." + userId) + "." + userRole;
	}

	/**
	 * For example, domain d7 and role SUPERVISOR give EVENTS.d7.STAT.SUPERVISOR.
	 */
	static String getRoutingStatKey(String userRole, String domainId) {
		return prefix + domainId + ".STAT." + userRole;
	}

	public RabbitMQConnectionFactory getFactory() {
		return factory;
	}

	public void setFactory(RabbitMQConnectionFactory factory) {
		this.factory = factory;
	}

	public RabbitMQQueueConfiguration getQueueConfiguration() {
		return queueConfiguration;
	}

	public void setQueueConfiguration(RabbitMQQueueConfiguration queueConfiguration) {
		this.queueConfiguration = queueConfiguration;
	}

	public KryoSerializer getSerializer() {
		return serializer;
	}

	@Resource(name = "kryoSerializer")
	public void setSerializer(KryoSerializer serializer) {
		this.serializer = serializer;
	}

	public IWebSocketBridge getBridge() {
		return bridge;
	}

	@Resource(name = "synchronizeManager")
	public void setSynchronizeManager(SynchronizeManager synchronizeManager) {
		this.synchronizeManager = synchronizeManager;
	}

	@Resource(name = "webSocketBridge")
	public void setBridge(IWebSocketBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public boolean isSynchronous() {
		return false; // don't wait for this listener.
	}

	/**
	 * Closes every broadcast and personal listener. The per-role maps are emptied but kept, and
	 * counters are cleared, so later onClose calls for these connections find no counter and
	 * return.
	 */
	@Override
	public synchronized void onShutdown(long timestamp) {
		// shutdown all listeners:
		logger.entry("onShutdown", timestamp);
		closeListeners(broadcastListeners.values());
		broadcastListeners.clear();

		for (Map<String, RabbitMQListener> map : listeners.values()) {
			closeListeners(map.values());
			map.clear();
		}
		counters.clear();
	}

	/**
	 * A listener that fails to close is logged and skipped, so the rest are still closed.
	 */
	private void closeListeners(Collection<RabbitMQListener> listeners) {
		listeners.forEach(listener -> {
			try {
				listener.close();
			} catch (Exception e) {
				logger.error("Failed to close listener " + listener, e);
			}
		});
	}

	/**
	 * Runs when a listener closes and drops it from the registries of the org named in its
	 * configuration. For every UserRole and the stat key, a broadcast entry is removed only when
	 * it is this same instance, so a replacement already registered stays. The configuration's
	 * user id is removed from each role's personal map.
	 */
	@Override
	public void onClose(RabbitMQListener listener, RabbitMQQueueConfiguration configuration) {

		String orgID = String.valueOf(configuration.getOrgId());
		for (UserRole userRole : UserRole.values()) {
			String orgKey = createOrgListenerKey(orgID, userRole.name());

			RabbitMQListener broadcastListener = broadcastListeners.get(orgKey);

			if (broadcastListener != null && broadcastListener.equals(listener)) {
				broadcastListeners.remove(orgKey);
			}

			Map<String, RabbitMQListener> map = listeners.get(orgKey);
			if (configuration.getUserId() != null && map != null) {
				map.remove(configuration.getUserId());
			}
		}

		String orgKey = createOrgListenerKey(orgID, FAKE_STAT_ROLE);
		RabbitMQListener broadcastListener = broadcastListeners.get(orgKey);
		if (broadcastListener != null && broadcastListener.equals(listener)) {
			broadcastListeners.remove(orgKey);
		}
	}


	@Override
	public String toString() {
		return "EventBridge";
	}

	@Override
	public String getName() {
		return "EventBridge";
	}

	@Override
	public int getWSConnectionStateListenerPriority() {
		return 1;
	}

	/**
	 * With no status service present, the bridge reports itself available.
	 */
	@Override
	public boolean isAvailable() {
		if (serverStatusService != null) {
			return serverStatusService.isVCCRabbitMQQualifiedToConnect();
		}
		return true;
	}

	/**
	 * Snapshots and empties the cache under its lock, then submits the tasks outside it so the
	 * lock is not held while submitting. The resent tasks already have sentOnRecovery set, so one
	 * that fails again is not cached again.
	 */
	@Override
	public void handleRecovery(Recoverable recoverable) {

		Collection<PublishTask> taskCollection = null;

		synchronized (missedTicketsCache) {

			// Soft values can be cleared by the garbage collector, which is why null values are
			// filtered out.
			taskCollection =
					missedTicketsCache.asMap().values().stream().filter(task -> task != null)
							.collect(Collectors.toList());

			missedTicketsCache.invalidateAll();
		}

		taskCollection.forEach(publishTask -> {
			logger.entry("publish missed ticket after channel recovery", publishTask.userRole,
					publishTask.context);
			publishTaskExecutor.submit(publishTask);
		});
	}

	@Override
	public void handleRecoveryStarted(Recoverable recoverable) {
		logger.debug("the process of publish channel recovering has been initiated");
	}
}
