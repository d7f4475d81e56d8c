/*
 * Publishes event payloads to a RabbitMQ exchange through a pool of worker threads. rmqInit, run
 * after injection, builds a bounded cache, the executor and a publish channel with recovery,
 * return and shutdown listeners. It also opens a second channel on which a scheduler re-declares
 * the exchange at a fixed delay. publish and publishStats wrap the caller's session, role, context
 * and data in a PublishTask, which serializes them and sends them with a routing key from
 * EventBridge. A failed send is parked in the cache by correlation id if the server status reads
 * disconnected, and handleRecovery resubmits the parked tasks when the channel recovers.
 */
package com.syratec.svc.base.rabbitmq;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.logger.LoggerContextInjector;
import com.syratec.core.async.IAsyncMonitor;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.excp.F9ExceptionCodes;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.status.interfaces.IServerStatusService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.context.EventContext;
import com.syratec.svc.base.serialize.KryoSerializer;
import com.syratec.svc.common.UserRole;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.impl.recovery.AutorecoveringChannel;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

/**
 * This class takes care of the publishing of events on the bridge
 */
public class EventBridgePublisher implements IRabbitMQResourceInitializer, RecoveryListener {

	private static final ILogger LOG = Log4jLogger.build(EventBridgePublisher.class);

	/**
	 * Upper bound on parked tasks in missedTicketsCache; the cache also uses soft values, so the
	 * JVM may drop entries under memory pressure before this limit is reached.
	 */
	private static final int CACHE_CAPACITY = 1000;

	public final static String EVENT_BRIDGE_EXCHANGE_CHECKING_TIMEOUT = "event.bridge.exchange.checking.timeout";
	/**
	 * Read as seconds by scheduleExchangeChecking, so the default of 300 means one re-declaration
	 * every five minutes.
	 */
	public final static int DEFAULT_EVENT_BRIDGE_EXCHANGE_CHECKING_TIMEOUT = 300; // 5min

	public final static String EVENT_BRIDGE_PUBLISH_SERVICE_THREAD_POOL_SIZE = "event.bridge.publish.service.threadpool.size";
	/**
	 * Read once in rmqInit when the executor is first created; later changes to the setting do not
	 * resize the pool.
	 */
	public final static int DEFAULT_EVENT_BRIDGE_PUBLISH_SERVICE_THREAD_POOL_SIZE = 100;

	@Resource(name = "rabbitMQResourceInitializer")
	private RabbitMQResourceInitializer rabbitMQResourceInitializer;

	@Resource(name = "serverStatusServiceImpl")
	private IServerStatusService serverStatusService;

	@Resource(name = "asyncMonitor")
	private IAsyncMonitor asyncMonitor;

	@Resource(name = "entityUtil")
	private EntityUtil entityUtil;

	@Resource(name = "kryoSerializer")
	private KryoSerializer serializer;

	/**
	 * Maps correlation id to a task awaiting redelivery; both writers and the reader synchronize
	 * on this cache object rather than on the publisher.
	 */
	private Cache<String, PublishTask> missedTicketsCache;
	private RabbitMQConnectionFactory factory;

	/**
	 * queue configuration with relevant settings.
	 */
	private RabbitMQQueueConfiguration queueConfiguration;

	/**
	 * Flag to indicate initialization of all chanel/connections.
	 */
	private volatile boolean rmqInitialized;
	/**
	 * Volatile because worker threads read it while recreateChannel or rmqInit may replace it.
	 */
	private volatile AutorecoveringChannel publishChannel = null;

	/**
	 * Used only by the exchange-checking scheduler, never for publishing.
	 */
	private AutorecoveringChannel subChannel = null;

	private ExecutorService publishTaskExecutor;

	/**
	 * Guards only recreateChannel; rmqInit uses the monitor on this instead, so the two do not
	 * block each other.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Used twice in rmqInit, once before and once inside the synchronized block, to form a
	 * double-checked initialization.
	 */
	private boolean isRMQInitialized() {
		if (rmqInitialized) {
			LOG.info("{} already initialized", this.getClass().getName());
		}
		return rmqInitialized;
	}

	/* (non-Javadoc)
	 * @see
	 * com.syratec.svc.base.rabbitmq.IRabbitMQResourceInitializer#rmqInit()
	 */
	@Override
	@PostConstruct
	public boolean rmqInit() {
		if (isRMQInitialized()) {
			return rmqInitialized;
		}

		synchronized (this) {
			// check once again if some other thread have initialized things
			// before us
			if (isRMQInitialized()) {
				return rmqInitialized;
			}

			try {
				// A new cache is built every time this block runs, so tasks parked under an
				// earlier cache are no longer reachable by handleRecovery.
				this.missedTicketsCache = CacheBuilder.newBuilder().softValues().maximumSize(CACHE_CAPACITY).build();

				// The executor is created once and kept, so a retry after a failed attempt reuses
				// the same pool.
				if (this.publishTaskExecutor == null) {
					final int poolSize = this.entityUtil.getInt(EVENT_BRIDGE_PUBLISH_SERVICE_THREAD_POOL_SIZE, DEFAULT_EVENT_BRIDGE_PUBLISH_SERVICE_THREAD_POOL_SIZE);
					this.publishTaskExecutor = this.asyncMonitor.createExecutorService(poolSize, "rmq-publish");
				}

				// A channel left by an earlier, failed attempt is aborted before a new one is
				// created; errors from the abort are only logged.
				if (publishChannel != null) {
					try {
						publishChannel.abort();
					}
					catch (Exception ce) {
						LOG.catching(ce);
					}
				}
				// true makes createPublishChannel declare the exchange, which the recovery path in
				// recreateChannel skips.
				publishChannel = createPublishChannel(true);

				scheduleExchangeChecking();

				// Set only after both channels and the scheduler exist; if anything above throws
				// it stays false, so a later call runs the whole block again.
				rmqInitialized = true;

				LOG.info("{} RMQ init complete", this.getClass().getName());
			}
			catch (Exception e) {
				LOG.catching(e);
				// With retry disabled the exception fails initialization; otherwise it is
				// swallowed and the method returns false.
				if (!this.rabbitMQResourceInitializer.isRMQResourceRetryEnabled()) {
					throw e;
				}
			}

		}

		return rmqInitialized;
	}

	public void publishStats(final EventContext context, final Object eventData) {
		// Statistics always go out under the SUPERVISOR role; the session is captured here because
		// the task runs on a pool thread.
		this.publishTaskExecutor.submit(new PublishTask(SessionHolder.getSession(), UserRole.SUPERVISOR.name(), context, eventData, true));
	}

	public void publish(final String userRole, final EventContext context, final Object eventData) {
		this.publishTaskExecutor.submit(new PublishTask(SessionHolder.getSession(), userRole, context, eventData));
	}

	/**
	 * Carries everything one send needs, since it runs on another thread and may be resubmitted by
	 * handleRecovery; sentOnRecovery keeps a task from being parked a second time when a
	 * resubmitted run fails again.
	 */
	class PublishTask implements Runnable {

		Session session;
		String userRole;
		EventContext context;
		Object eventData;
		boolean sentOnRecovery;
		private boolean isStatistic;

		public PublishTask(final Session session, final String userRole, final EventContext context, final Object eventData) {
			this(session, userRole, context, eventData, false);
		}

		public PublishTask(final Session session, final String userRole, final EventContext context, final Object eventData, final boolean forStat) {
			this.session = session;
			this.userRole = userRole;
			this.context = context;
			this.eventData = eventData;
			this.sentOnRecovery = false;
			this.isStatistic = forStat;
		}

		@Override
		public void run() {
			// Records whether this task installed the session, so the finally block clears only a
			// session it set itself.
			boolean set = false;
			try {
				if (SessionHolder.getSession() == null) {
					SessionHolder.setSession(this.session);
					set = true;
				}

				LoggerContextInjector.injectEventContext(this.context);
				process();
			}
			catch (Exception e) {
				// Exceptions, including the F9RuntimeException thrown by process, stop here and
				// are only logged, so the pool thread survives and the submitted Future completes
				// normally.
				LOG.catching(e);
			}
			finally {
				/**
				 * Clear the context set for this task, since
				 * executor threads are reused by later tasks.
				 */
				if (set) {
					SessionHolder.clearContext();
				}

				// Cleared unconditionally because injectEventContext above always sets it for this
				// task.
				LoggerContextInjector.clearContext();
			}
		}

		private void process() {
			final long startTime = System.currentTimeMillis();
			String routingKey = null;
			if (this.isStatistic) {
				// Statistic keys use only role and tenant; ordinary keys add the user id and the
				// broadcast flag.
				routingKey = EventBridge.getRoutingStatKey(this.userRole, this.context.getTenantId());
			}
			else {
				routingKey = EventBridge.getRoutingKey(this.userRole, this.context.getUserId(), this.context.getTenantId(), this.context.isBroadCast());
			}
			final Map<String, Object> headers = new HashMap<>();

			// Each run creates a new id, so a task resubmitted after recovery is sent, and parked,
			// under a different correlation id.
			final String corrId = UUID.randomUUID().toString();
			headers.put(LoggerContextInjector.Fields.CORRELATION_ID.name, corrId);
			// The transaction id is copied from the logging context only when one is present on
			// this thread.
			final String txId = LoggerContextInjector.getLogContextValue(LoggerContextInjector.Fields.TX_ID);
			if (txId != null) {
				headers.put(LoggerContextInjector.Fields.TX_ID.name, txId);
			}
			// Context and data are serialized together as one two-element array, so a consumer
			// must read them back in that order.
			final byte[] bytes = EventBridgePublisher.this.serializer.serialize(new Object[] {this.context, this.eventData});

			boolean error = false;
			// AMQP expiration is a per-message TTL in milliseconds, so an undelivered event is
			// dropped by the broker after 100 seconds.
			final AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().correlationId(corrId).headers(headers).expiration("100000").build();
			try {
				LOG.info("Sending Event to exchangeName: {} routingKey: {} correlationID: {} size: {}",
						EventBridgePublisher.this.queueConfiguration.getExchangeName(),
						routingKey,
						corrId,
						bytes != null ? bytes.length : 0);

				// mandatory is true, so a message that matches no queue comes back to the return
				// listener registered in createPublishChannel instead of being dropped silently.
				EventBridgePublisher.this.publishChannel.basicPublish(EventBridgePublisher.this.queueConfiguration.getExchangeName(), routingKey, true, false, props, bytes);
			}
			catch (IOException ioe) {
				LOG.catching(ioe);
				if (!this.sentOnRecovery) {
					this.sentOnRecovery = true;
					// Parking happens only while the status service reports RabbitMQ as
					// disconnected; see completeAfterRecovery.
					completeAfterRecovery(corrId, this);
				}

				error = true;
				throw new F9RuntimeException("Could not connect to RabbitMQ.");
			}
			catch (final AlreadyClosedException ae) {
				// A closed channel gets exactly one retry: recreateChannel, then a second publish
				// with the same properties and body.
				LOG.catching(ae);
				try {
					recreateChannel();
					// If recreateChannel could not take the lock within two seconds, the channel
					// may still be closed, and this retry falls into the catch below.
					EventBridgePublisher.this.publishChannel.basicPublish(EventBridgePublisher.this.queueConfiguration.getExchangeName(), routingKey, true, false, props, bytes);
				}
				catch (IOException | AlreadyClosedException ie) {
					LOG.error(ie.getMessage());
					if (!this.sentOnRecovery) {
						this.sentOnRecovery = true;
						completeAfterRecovery(corrId, this);
					}

					error = true;
					throw new F9RuntimeException("Could not connect to RabbitMQ.");
				}
			}
			finally {
				// Sends slower than one second are logged at debug with the error flag and session
				// id; every send is also traced.
				final long timeTaken = System.currentTimeMillis() - startTime;
				if (timeTaken > 1000) {
					LOG.debug("PublishTask-slow timeTaken: {}ms exchangeName: {} routingKey: {} correlationID: {} {} {}",
							timeTaken,
							EventBridgePublisher.this.queueConfiguration.getExchangeName(),
							routingKey,
							corrId,
							error ? "erroredOut" : "",
							SessionHolder.getSession() != null ? " sessionId:" + SessionHolder.getSession().getId() : "");
				}

				LOG.trace("PublishTask timeTaken: {}ms {}", timeTaken, error ? " erroredOut" : "");
			}
		}
	}

	@Override
	public void handleRecovery(final Recoverable recoverable) {
		Collection<PublishTask> taskCollection = null;
		synchronized (this.missedTicketsCache) {
			// The filter drops null entries before resubmission.
			taskCollection = this.missedTicketsCache.asMap().values().stream().filter((task) -> task != null).collect(Collectors.toList());
			this.missedTicketsCache.invalidateAll();
		}

		taskCollection.forEach(publishTask -> {
			LOG.info("publish missed ticket after channel recovery", publishTask.userRole, publishTask.context);
			this.publishTaskExecutor.submit(publishTask);
		});
	}

	@Override
	public void handleRecoveryStarted(final Recoverable recoverable) {
		LOG.debug("the process of publish channel recovering has been initiated");
	}

	/**
	 * @param factory
	 */
	public void setFactory(final RabbitMQConnectionFactory factory) {
		this.factory = factory;
	}

	/**
	 * @param queueConfiguration
	 */
	public void setQueueConfiguration(final RabbitMQQueueConfiguration queueConfiguration) {
		this.queueConfiguration = queueConfiguration;
	}

	/**
	 * A null channel, or one whose isOpen call throws, counts as closed.
	 */
	private boolean isChannelOpen(final Channel channel) {
		boolean isOpen = false;
		try {
			isOpen = channel != null && channel.isOpen();
		}
		catch (Exception e) {
			LOG.catching(e);
		}

		return isOpen;
	}

	private void recreateChannel() {
		LOG.info("recreateChannel");

		boolean locked = false;

		try {
			/**
			 * Re-check the channel state once the lock is held,
			 * another thread may have recreated it already.
			 */
			if (!isChannelOpen(this.publishChannel)) {
				// Waits at most two seconds; a thread that does not get the lock returns without
				// touching the channel.
				locked = this.lock.tryLock(2000, TimeUnit.MILLISECONDS);
				if (locked && !isChannelOpen(this.publishChannel)) {
					this.publishChannel = createPublishChannel(false);
				}
			}
		}
		catch (InterruptedException e) {
			LOG.catching(e);
			Thread.currentThread().interrupt();
		}
		finally {
			if (locked) {
				this.lock.unlock();
			}
		}
	}

	/**
	 * Declares the configured exchange. If that fails, for example because an exchange of the same
	 * name has another type, the channel is discarded and a fresh one deletes the exchange. A
	 * third channel, with the listener moved onto it, then declares it again. A failure of that
	 * second declaration propagates as IOException.
	 */
	private AutorecoveringChannel declareExcnage(AutorecoveringChannel channel, final RecoveryListener recoveryListener, final Connection pubConn) throws IOException {
		try {
			channel.exchangeDeclare(this.queueConfiguration.getExchangeName(),
					this.queueConfiguration.getExchangeType
							(),
					this.queueConfiguration.isDurable());
			if (LOG.isDebugEnabled()) {
				LOG.debug("declared exchangeName: {} exchangeType: {}",
						this.queueConfiguration.getExchangeName(),
						this.queueConfiguration.getExchangeType());
			}
		}
		catch (final Exception ex) {
			LOG.error("Exchange with same name exists with different type. deleting." + ex.getMessage(), ex);
			channel.removeRecoveryListener(recoveryListener);
			// A failed declaration is a channel-level AMQP error that closes the channel, so later
			// steps use new channels on the same connection.
			channel.abort();

			channel = this.factory.createChannel(pubConn);
			// Deleting the exchange also removes any bindings that queues had to it.
			channel.exchangeDelete(this.queueConfiguration.getExchangeName());
			channel.abort();

			// recreate channel
			channel = this.factory.createChannel(pubConn);
			channel.addRecoveryListener(recoveryListener);
			LOG.error("Exchange with same name exists with different type. deleted, recreating.");

			channel.exchangeDeclare(this.queueConfiguration.getExchangeName(),
					this.queueConfiguration.getExchangeType
							(),
					this.queueConfiguration.isDurable());
			LOG.debug("declared exchangeName: {} exchangeType: {}",
					this.queueConfiguration.getExchangeName(),
					this.queueConfiguration.getExchangeType());
		}
		return channel;
	}

	/**
	 * Any failure while building the channel is logged and rethrown as an F9 runtime exception
	 * with code 5004, which rmqInit either propagates or swallows.
	 */
	private AutorecoveringChannel createPublishChannel(final boolean declareExchange) {
		final String hostName = RabbitMQUtils.getLocalHostName();
		AutorecoveringChannel channel = null;
		try {
			final Connection pubConn = this.factory.getPublishConnection(RabbitMQListenerType.EVENT, "EventBridge");
			channel = this.factory.createChannel(pubConn);

			// The queue name, configured name plus local host name, serves here only as a label
			// for the listeners.
			final String queueName = this.queueConfiguration.getQueueName() + hostName;

			final RecoveryListener recoveryListener = RabbitMQListenerUtils.createFdmStatusWatcherRecoveryListener(channel, queueName, this.serverStatusService);

			channel.addRecoveryListener(recoveryListener);

			if (declareExchange && this.queueConfiguration.getExchangeName() != null) {
				channel = declareExcnage(channel, recoveryListener, pubConn);
			}

			// Added after declareExcnage because that method may return a different channel than
			// the one created above.
			channel.addRecoveryListener(this);

			RabbitMQListenerUtils.addReturnListener(channel, queueName,
					(final int replyCode, final String replyText, final String exchange, final String routingKey, final AMQP.BasicProperties properties, final byte[] body) -> {
						LOG.error("could not send Event: " + "Reply code :" + replyCode +
								" replyText : " + replyText +
								" Exchange name : " + exchange +
								" Routing name : " + routingKey);
					});

			final FDMShutdownListener fdmShutdownListener = new FDMShutdownListener(queueName, channel.getChannelNumber());
			RabbitMQListenerUtils.addShutdownListener(channel, queueName,
					(final ShutdownSignalException cause) -> {
						// Only a shutdown not requested by the application marks RabbitMQ as
						// disconnected, which is what enables parking in completeAfterRecovery.
						if (!cause.isInitiatedByApplication()) {
							EventBridgePublisher.this.serverStatusService
									.setVCCRabbitMQConnected(false);
						}

						fdmShutdownListener
								.shutdownCompleted(cause);
					});

			// Marks the connection as up once the channel and all listeners are in place.
			this.serverStatusService.setVCCRabbitMQConnected(true);
			LOG.info("Publish Channel exchange and queue declared exchangeName: {} exchangeType: {} queueName: {}",
					this.queueConfiguration.getExchangeName(),
					this.queueConfiguration.getExchangeType(), queueName);
		}
		catch (final Exception e) {
			LOG.throwing(e);
			throw F9ExceptionCodes.f9RuntimeException(5004L, e);
		}

		return channel;
	}

	/**
	 * Creates a subscription channel and schedules a task that periodically
	 * re-declares the exchange on it.
	 */
	private void scheduleExchangeChecking() {
		try {
			final Connection conn = this.factory.getSubscribeConnection(RabbitMQListenerType.EVENT, "EventBridge");
			this.subChannel = this.factory.createChannel(conn);
			this.subChannel.addShutdownListener(new FDMShutdownListener(this.queueConfiguration.getExchangeName(), this.subChannel.getChannelNumber()));
			this.subChannel.addRecoveryListener(new ChannelRecoveryListener(this.subChannel, this.queueConfiguration.getExchangeName()));
		}
		catch (final Exception e) {
			LOG.throwing(e);
			throw F9ExceptionCodes.f9RuntimeException(5004L, e);
		}

		// The same value serves as the initial delay, so the first check runs one full interval
		// after initialization.
		final int delay = this.entityUtil.getInt(EVENT_BRIDGE_EXCHANGE_CHECKING_TIMEOUT, DEFAULT_EVENT_BRIDGE_EXCHANGE_CHECKING_TIMEOUT);
		final ScheduledExecutorService scheduler = this.asyncMonitor.createScheduledExecutorService(1, "eventbridge-check");
		scheduler.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				try {
					LOG.trace("redeclare exchange: {};channel: {}", EventBridgePublisher.this.queueConfiguration.getExchangeName(), EventBridgePublisher.this.subChannel.isOpen());
					// While the channel is closed the check is skipped, and the recovery listener
					// added above is left to reopen it.
					if (EventBridgePublisher.this.subChannel.isOpen()) {
						EventBridgePublisher.this.subChannel.exchangeDeclare(EventBridgePublisher.this.queueConfiguration.getExchangeName(),
								EventBridgePublisher.this.queueConfiguration.getExchangeType(),
								EventBridgePublisher.this.queueConfiguration.isDurable());
					}
				}
				catch (final Exception e) {
					// The exception is caught because scheduleWithFixedDelay suppresses all later
					// runs after a task throws.
					LOG.throwing(e);
				}

			}
		}, delay, delay, TimeUnit.SECONDS);
	}

	/**
	 * Parks the task only if the status service reports RabbitMQ as disconnected; a send that
	 * fails while the flag still reads connected is logged and the event is lost.
	 */
	private void completeAfterRecovery(final String key, final PublishTask task) {
		synchronized (this.missedTicketsCache) {
			if (!this.serverStatusService.isVCCRabbitMQConnected()) {
				this.missedTicketsCache.put(key, task);
			}
		}
	}
}
