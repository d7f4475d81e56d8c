/*
 * Collects timing and metric samples into per-metric, per-organisation and per-user StatStore
 * maps, and reports their totals as server counters. Incoming Metrics are stored at once on the
 * caller's thread, while addStat samples are queued as AddStatTask jobs on an executor and
 * resolved against the stat configuration when they run. Each path ends in getStatStore, which
 * picks a map by StatLevel and creates missing stores under one shared write lock. prinStat logs
 * every store and refills the counters map, which getCounters then hands out and clears. init must
 * run before addStat, because it creates the executor.
 */
package com.syratec.core.stat.impl;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.async.IAsyncMonitor;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.serverstat.IServerCounterAgent;
import com.syratec.core.serverstat.IServerStatCounter;
import com.syratec.core.serverstat.ServerStatCounter;
import com.syratec.core.stat.IStatConfig;
import com.syratec.core.stat.Metric;
import com.syratec.core.stat.MetricConfig;
import com.syratec.core.stat.MetricConfigLevel;
import com.syratec.core.stat.Metrics;
import com.syratec.core.stat.Stat;
import com.syratec.core.stat.StatLevel;
import com.syratec.core.stat.StatStore;
import com.syratec.core.stat.interfaces.IStatService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

public class StatServiceImpl implements IStatService, IServerCounterAgent {

	private static final ILogger LOG = Log4jLogger.build(
			new StringBuilder("freedom.stat.").append(StatServiceImpl.class).toString());
	/**
	 * Suffixes appended to the metric name to form the store key: a null transport becomes
	 * ".LOCAL", failures add ".ERROR" after the transport, and slow calls add ".SLOW" at the end.
	 */
	public static final String DEFAULT_TRANSPORT = ".LOCAL";
	public static final String ERROR_METRIC_SUFFIX = ".ERROR";
	public static final String SLOW_TRANSACTION = ".SLOW";
	/**
	 * One non-fair write lock is shared by all three maps; it serializes only the creation of
	 * missing stores, not reads or stat updates.
	 */
	private final ReentrantReadWriteLock.WriteLock lock = new ReentrantReadWriteLock(false).writeLock();
	@Resource
	private IAsyncMonitor asyncMonitor;
	private IStatConfig statConfig;
	/**
	 * Keys are full composed names such as "svc.call.LOCAL.ERROR", so each suffix combination gets
	 * its own store.
	 */
	private final ConcurrentMap<String, StatStore> metricStatsMap = new ConcurrentHashMap<String, StatStore>();
	private final ConcurrentMap<String, StatStore> orgStatsMap = new ConcurrentHashMap<String, StatStore>();
	private final ConcurrentMap<String, StatStore> userStatsMap = new ConcurrentHashMap<String, StatStore>();
	/**
	 * Thread count passed to the executor in init; changing it after init has no effect.
	 */
	private int addStatExecutorCoreThreads = 8;
	private ExecutorService addStatExecutor;
	/**
	 * Plain HashMap written by printStat and drained by getCounters; it holds only what the last
	 * prinStat produced.
	 */
	private Map<String, IServerStatCounter> counters = new HashMap<>();

	@PostConstruct
	public void init() {
		// Until this runs, addStatExecutor is null and addStat fails.
		addStatExecutor = asyncMonitor.createExecutorService(addStatExecutorCoreThreads, "stats");
	}

	@Override
	public void addMetrics(final Metrics metrics) {
		// A null or empty batch is ignored; each metric is then stored on the calling thread,
		// unlike addStat, which is asynchronous.
		if (metrics == null || metrics.getMetrics() == null || metrics.getMetrics().isEmpty()) {
			return;
		}
		for (final Metric metric : metrics.getMetrics()) {
			addMetric(metric);
		}
	}

	private void addMetric(final Metric metric) {
		if (metric == null || !metric.hasValidData()) {
			return;
		}
		// The configured level picks the target map; a null level means the metric is not
		// configured, so it is dropped.
		final StatLevel statLevel = statConfig.getConfiguredStatLevel(metric.getName());
		if (statLevel == null) {
			return;
		}
		final StatStore statStore = getStatStore(metric.getName(), statLevel);
		if (statStore != null) {
			statStore.addStat(metric);
		}
	}

	/**
	 * Carries one timing sample from addStat to the executor thread; the config lookup and key
	 * building happen only when it runs.
	 */
	class AddStatTask implements Runnable {

		private String metric;
		private String transport;
		private boolean invocationError;
		private long startNanoTime;
		private long durationNanoTime;

		public AddStatTask(String metric, String transport, boolean invocationError, long startNanoTime,
				long durationNanoTime) {
			this.metric = metric;
			this.transport = transport;
			this.invocationError = invocationError;
			this.startNanoTime = startNanoTime;
			this.durationNanoTime = durationNanoTime;
		}

		@Override
		public void run() {
			LOG.trace("run metric: {}, transport: {}, invocationError: {}, startNanoTime: {}, durationNanoTime: {}",
							metric, transport, invocationError, startNanoTime, durationNanoTime);
			MetricConfigLevel configLevel = statConfig.getHierarchyAwareMetricConfigLevel(metric);
			// Without a config entry, only failed invocations are still recorded.
			if (configLevel == null && !invocationError) {
				return;
			}
			MetricConfig config = (configLevel != null ? configLevel.getConfig() : null);
			StatLevel level = (config != null ? configLevel.getLevel() : null);
			// A call is slow only when the threshold is positive and the duration is strictly
			// greater: threshold 200, duration 500 is slow; duration 200 is not.
			boolean slowTrans = (config != null ? (config.getSlowMetricNanoTimeThreshold() > 0
					&& durationNanoTime > config.getSlowMetricNanoTimeThreshold()) : false);
			// The slow flag can only be true when config is non-null, so in practice this returns
			// only for unconfigured successful calls.
			if (config == null && !slowTrans && !invocationError) {
				return;
			}
			if (config == null && slowTrans) {
				//		note: better to use transport less Metric name for this; we assume user stat needed in slow condition.
				level = StatLevel.User;
			}
			if (transport == null) {
				transport = DEFAULT_TRANSPORT;
			}
			// Worked example: metric "svc.call", transport null, error true, duration over the
			// threshold gives the key "svc.call.LOCAL.ERROR.SLOW"; a successful fast call gives
			// "svc.call.LOCAL".
			final StatStore statStore = getStatStore(metric + (invocationError ? transport + ERROR_METRIC_SUFFIX : transport) + (slowTrans ? SLOW_TRANSACTION : ""), level);

			// A null store means the creation lock could not be taken, so the sample is silently
			// skipped.
			if (statStore != null) {
				statStore.addStat(startNanoTime, durationNanoTime);
			}
		}

		@Override
		public String toString() {
			return new StringBuilder("AddStatTask (metric,transport,invocationError,startNanoTime,durationNanoTime) values(")
					.append(metric).append(",").append(transport)
					.append(",").append(invocationError).append(",").append(startNanoTime).append(",")
					.append(durationNanoTime).toString();
		}
	}

	@Override
	public void addStat(String metric, String transport, boolean invocationError, long startNanoTime,
			long durationNanoTime) {
		LOG.info(
						"addStat(metric='<>', transport='<>', invocationError='<>', startNanoTime='<>', durationNanoTime='<>')",
						metric, transport, invocationError, startNanoTime, durationNanoTime);
		// Returns as soon as the task is queued; recording happens later on an executor thread.
		addStatExecutor.submit(
				new AddStatTask(metric, transport, invocationError, startNanoTime, durationNanoTime));
	}

	private StatStore getStatStore(final String metric, final StatLevel level) {
		StatStore statStore = null;
		// A null level, and any level other than Org or User, falls back to the metric-level map.
		switch (level == null ? StatLevel.Metric : level) {
			case Metric:
				statStore = getStatStore(metricStatsMap, metric, StatLevel.Metric);
				break;
			case Org:
				statStore = getStatStore(orgStatsMap, metric, StatLevel.Org);
				break;
			case User:
				statStore = getStatStore(userStatsMap, metric, StatLevel.User);
				break;
			default:
				statStore = getStatStore(metricStatsMap, metric, StatLevel.Metric);
				break;
		}
		return statStore;
	}

	/**
	 * Double-checked creation: a lock-free lookup first, then a second lookup under the lock, so
	 * two threads racing on the same key end up sharing one store.
	 */
	private StatStore getStatStore(final Map<String, StatStore> map, final String metric, final StatLevel level) {
		StatStore statStore = map.get(metric);
		if (statStore != null) {
			return statStore;
		}
		boolean locked = false;
		try {
			// Waits at most 200 ms; if the lock is not taken, statStore stays null and the caller
			// drops the sample instead of blocking.
			locked = lock.tryLock(200, TimeUnit.MILLISECONDS);
			if (locked) {
				statStore = map.get(metric);
				if (statStore == null) {
					// Org and user ids are read from the session of the thread that creates the
					// store and fixed for its lifetime; later callers reuse the store by metric
					// key alone.
					statStore = new StatStore(level, statConfig.getInstanceId(), metric,
							(level == StatLevel.Org ? getOrgId() : null), (level == StatLevel.User ? getUserId() : null),
							statConfig.getTimeunitForMetric(metric));
				}
				map.put(metric, statStore);
			}
		} catch (final InterruptedException ie) {
			// On interrupt the method returns null, so this sample is lost, but a later call for
			// the same metric can still create the store.
			LOG.warn(
					"Unable to create statStore metric skipped: " + metric + " next metric attempt might succeed.");
		} finally {
			if (locked) {
				try {
					lock.unlock();
				} catch (final Exception e) {
					// NOP
				}
			}
		}
		return statStore;
	}

	private static Long getOrgId() {
		final UserPrincipal user = getUser();
		return user != null ? user.getOrgId() : null;
	}

	private static String getUserId() {
		final UserPrincipal user = getUser();
		return user != null ? user.getId() : null;
	}

	/**
	 * Both ids are null when there is no session or the session has no user.
	 */
	private static UserPrincipal getUser() {
		final Session session = SessionHolder.getSession();
		return session != null ? session.getUser() : null;
	}

	@Override
	public ConcurrentMap<String, StatStore> getStats(final StatLevel level) {
		if (level == null) {
			return null;
		}
		switch (level) {
			case Metric:
				return metricStatsMap;
			case Org:
				return orgStatsMap;
			case User:
				return userStatsMap;
			default:
				return null;
		}
	}

	@Override
	public IStatConfig getStatConfig() {
		return statConfig;
	}

	@Resource(name = "statConfig")
	public void setStatConfig(final IStatConfig statConfig) {
		this.statConfig = statConfig;
	}

	@Override
	public boolean isStatEnabledForMetric(final String metric) {
		LOG.trace("isStatEnabledForMetric(metric='<>')", metric);
		return LOG.traceExit("isStatEnabledForMetric returns '<>'", statConfig.isStatEnabledForMetric(metric));
	}

	@Override
	public boolean updateMetricConfig(final MetricConfig metricConfig) {
		return statConfig.updateMetricConfig(metricConfig);
	}

	public MetricConfig getMetricConfig(final String metric) {
		return statConfig.getMetricConfig(metric);
	}

	public MetricConfigLevel getHierarchyAwareMetricConfigLevel(final String metric) {
		return statConfig.getHierarchyAwareMetricConfigLevel(metric);
	}

	/**
	 * Logs the three maps in turn; through printStat it also rebuilds the counter entries that
	 * getCounters reports.
	 */
	public void prinStat() {

		LOG.info("metricStatsMap");

		printStat("metricStats", metricStatsMap);

		LOG.info("userStatsMap");
        printStat("userStats", userStatsMap);

        LOG.info("orgStatsMap");
		printStat("orgStats", orgStatsMap);
	}

	private void printStat(final String metricName,
						   final Map<String, StatStore> statsMap) {
		for (final StatStore statStore : statsMap.values()) {
			if (statStore == null) {
				continue;
			}
			statStore.printStat();
			// Counter names take the form "<map label>-<metric>", for example
			// "userStats-svc.call.LOCAL"; a repeat run overwrites the same key.
			final String mn = metricName + "-" + statStore.getMetric();
			counters.put(
					mn,
					new ServerStatCounter(mn, statStore.getStats().values().parallelStream().mapToLong(Stat::getCount).sum()));
		}
	}

	@Override
	public Map<String, IServerStatCounter> getCounters() {

		// Copies and then clears, so each counter is handed out once; a second call before the
		// next prinStat returns an empty map.
		final Map<String, IServerStatCounter> c = new HashMap<>(counters);

		counters.clear();

		return c;
	}

	/**
	 * These accessors expose the same live maps that getStats returns.
	 */
	public ConcurrentMap<String, StatStore> getMetricStatsMap() {
		return metricStatsMap;
	}

	public ConcurrentMap<String, StatStore> getOrgStatsMap() {
		return orgStatsMap;
	}

	public ConcurrentMap<String, StatStore> getUserStatsMap() {
		return userStatsMap;
	}
}
