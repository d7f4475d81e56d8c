/*
 * Periodically moves finished stat buckets from every StatStore into the metricStatStore data
 * store. init runs after injection: it creates a scheduled executor and runs persist with a fixed
 * delay, 1 s after start and then 2 s after each run ends by default. persist asks statService for
 * each StatLevel's stores, and persistStore writes each finished bucket as a StatLite under a
 * dotted key before removing that bucket. The pool and timing settings are read only in init, so
 * they must be set before it runs. On shutdown, one last pass runs before the executor is stopped.
 */
package com.syratec.core.stat;

import com.syratec.core.async.IAsyncMonitor;
import com.syratec.core.data.IDataStore;
import com.syratec.core.lifecycle.IShutdownListener;
import com.syratec.core.stat.interfaces.IStatService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StatStorePersister implements IShutdownListener {

    private static final Logger logger = LogManager.getLogger(StatStorePersister.class);

    @Resource
    private IAsyncMonitor asyncMonitor;

    private IStatService statService;

    private int poolSize = 1;
    private long initialDelay = 1L;
    private long delay = 2L;

    private TimeUnit unit = TimeUnit.SECONDS;

    protected ScheduledExecutorService executor;
    
    private IDataStore metricStatStore;

    @PostConstruct
    private void init() {
        executor = asyncMonitor.createScheduledExecutorService(poolSize, "stats-store");

        executor.scheduleWithFixedDelay(new Runnable() {

            @Override
            public void run() {
                persist();
            }
        }, initialDelay, delay, unit);
    }

    /**
     * Catching Throwable keeps the schedule alive, because an exception escaping a
     * scheduleWithFixedDelay task cancels all later runs.
     */
    private void persist() {
        try {
            if (statService == null) {
                return;
            }

            for (StatLevel level : StatLevel.values()) {
                Map<String, StatStore> storeMap = statService.getStats(level);
                persistStores(storeMap);
            }
        } catch (Throwable t) {
            logger.catching(t);
        }
    }

    private void persistStores(Map<String, StatStore> storeMap) {
        if (storeMap != null && !storeMap.isEmpty()) {
            for (Map.Entry<String, StatStore> e : storeMap.entrySet()) {

                persistStore(e.getKey(), e.getValue());
            }
        }
    }

    private void persistStore(String key, StatStore value) {
        if (logger.isTraceEnabled()) logger.entry(key, value);
        // If the data store is not injected, buckets stay in memory until a later run.
        if (key == null || value == null || metricStatStore == null) {
            return;
        }

        List<Long> keyList = value.getKeysToPersist();

        for (Long k : keyList) {
            Stat stat = value.getStat(k);
            StatLite statLite = new StatLite(stat.timestamp, value.serverId, value.metric,
                                            value.orgId, value.userId, stat.getCount(),
                                            stat.getTotalDuration(), stat.getMinDuration(), stat.getMaxDuration());

            String statKey = getKey(value.level, value.serverId, value.metric, stat.timestamp);
            if (logger.isDebugEnabled()) {
                logger.debug("Storing stat key: " + statKey + " statLite: " + statLite.toCSVString());
            }
            this.metricStatStore.put(statKey, statLite);

            // A bucket is removed only after its put returns. If put throws, that bucket and the
            // rest of the list stay in the store and are retried on the next run.
            value.updateKeyPersisted(k);
        }
    }

    /**
     * For timestamp 28000000, server "s1", metric "login" and a null level this gives
     * "28000000.s1.login"; a non-null level adds "." plus its string form.
     */
    public String getKey(StatLevel level, String serverId, String metric, long timestamp) {
        return timestamp + "." + serverId + "." + metric + (level != null ? "." + level : "");
    }

    public int getPoolSize() {
        return poolSize;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    public long getInitialDelay() {
        return initialDelay;
    }

    public void setInitialDelay(long initialDelay) {
        this.initialDelay = initialDelay;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public TimeUnit getUnit() {
        return unit;
    }

    public void setUnit(TimeUnit unit) {
        this.unit = unit;
    }

    @Resource(name = "statServiceImpl")
    public void setStatService(IStatService statService) {
        this.statService = statService;
    }

    @Resource(name = "metricStatStore")
    public void setMetricStatStore(IDataStore metricStatStore) {
        this.metricStatStore = metricStatStore;
    }

    @Override
    public int getPriority() {
        return Integer.MAX_VALUE - 20;
    }

    @Override
    public boolean isSynchronous() {
        return false;
    }

    @Override
    public void onShutdown(long timestamp) {
        System.out.println("StatStorePersister.onShutdown");
        logger.info("Shutdown executor");
        persist();
        executor.shutdownNow();
        System.out.println("StatStorePersister.onShutdown Completed");
    }
}
