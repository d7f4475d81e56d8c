package com.syratec.core.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syratec.core.data.IDataStore;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.core.stat.impl.StatServiceImpl;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * addStat aggregates timing samples of a configured metric into its stat store, and the stat store
 * persister writes each completed bucket to the metric stat store.
 */
public class StatPersistTest {

    private static XmlWebApplicationContext context;

    @BeforeClass
    public static void start() {
        context = FrameworkTestContext.load();
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void samplesAreAggregatedAndTheCompletedBucketIsPersisted() throws Exception {
        StatServiceImpl statService = (StatServiceImpl) context.getBean("statServiceImpl");
        String metric = "statTest" + System.currentTimeMillis();
        statService.updateMetricConfig(new MetricConfig(metric, true, TimeUnit.SECONDS));
        // a store takes the time unit configured under its own name (metric and transport)
        statService.updateMetricConfig(new MetricConfig(metric + ".REST", true, TimeUnit.SECONDS));
        // buckets are per second here; the persister takes only completed buckets, so calls stamped
        // 10 s ahead stay in the store until all of them are added
        long start = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // addStat hands each sample to an executor, and a sample that waits over 200 ms to create its
        // store is dropped: the first one creates the store before the others come
        Map<String, StatStore> stores = statService.getStats(StatLevel.Metric);
        statService.addStat(metric, ".REST", false, start, TimeUnit.MILLISECONDS.toNanos(5));
        waitFor(() -> count(stores.get(metric + ".REST")) == 1);
        statService.addStat(metric, ".REST", false, start, TimeUnit.MILLISECONDS.toNanos(9));
        statService.addStat(metric, ".REST", true, start, TimeUnit.MILLISECONDS.toNanos(1));
        waitFor(() -> count(stores.get(metric + ".REST")) == 2 && stores.containsKey(metric + ".REST.ERROR"));

        // the persister runs every few seconds; the bucket leaves the stat store once it is written
        context.getBean("statStorePersister");
        IDataStore metricStatStore = (IDataStore) context.getBean("metricStatStore");
        long bucket = TimeUnit.SECONDS.convert(start, TimeUnit.NANOSECONDS);
        String key = bucket + "." + statService.getStatConfig().getInstanceId() + "." + metric + ".REST." + StatLevel.Metric;
        StatLite persisted = null;
        for (int i = 0; i < 200 && persisted == null; i++) {
            Thread.sleep(100);
            persisted = (StatLite) metricStatStore.get(key);
        }
        assertNotNull("bucket " + key + " persisted", persisted);
        assertEquals(2, persisted.getCount());
        assertEquals(TimeUnit.MILLISECONDS.toNanos(14), persisted.getTotalDuration());
        assertEquals(TimeUnit.MILLISECONDS.toNanos(5), persisted.getMinDuration());
        assertEquals(TimeUnit.MILLISECONDS.toNanos(9), persisted.getMaxDuration());
        // the failed call went to its own ".ERROR" store, not into this bucket
        assertTrue(stores.containsKey(metric + ".REST.ERROR"));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    private static long count(StatStore store) {
        return store == null ? 0 : store.getStats().values().stream().mapToLong(Stat::getCount).sum();
    }
}
