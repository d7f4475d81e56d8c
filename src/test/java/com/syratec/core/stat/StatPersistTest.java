package com.syratec.core.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syratec.core.data.IDataStore;
import com.syratec.core.stat.impl.StatServiceImpl;
import com.syratec.test.TestDatabase;
import com.syratec.test.TestWebapp;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;

/**
 * In the started webapp: addStat aggregates timing samples of a configured metric into its stat store,
 * in buckets on the epoch clock, metrics an agent posts are added the same way, and the stat store
 * persister writes each completed bucket to the metric stat store, which the management API lists.
 */
public class StatPersistTest {

    private static TestWebapp webapp;
    private static WebApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.execute("REPLACE INTO domains (id, name, farm_id, data_center_id) VALUES (9117, 'stats-test', 1, 1)");
        TestDatabase.replaceAgent(9117, 9117, "stats.agent");
        webapp = TestWebapp.start();
        context = webapp.spring();
    }

    @AfterClass
    public static void stop() throws Exception {
        webapp.stop();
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
        long bucket = stores.get(metric + ".REST").getStats().keySet().iterator().next();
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

    @Test
    public void metricsAnAgentPostsForAPastMinuteArePersistedAndListed() throws Exception {
        StatServiceImpl statService = (StatServiceImpl) context.getBean("statServiceImpl");
        String name = "postedTest" + System.currentTimeMillis();
        statService.updateMetricConfig(new MetricConfig(name, true, TimeUnit.MINUTES));
        long minute = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis()) - 3;
        String json = "{\"metrics\":[{\"name\":\"" + name + "\",\"timestamp\":" + minute
                + ",\"count\":3,\"totalTimeTaken\":30,\"minTimeTaken\":5,\"maxTimeTaken\":15}]}";
        String token = webapp.login("stats.agent", "secret");
        HttpResponse<String> posted = TestWebapp.send(HttpRequest.newBuilder(URI.create(webapp.base + "/rs/svc/stats/metrics"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)), token);
        assertEquals(posted.body(), 204, posted.statusCode());
        IDataStore metricStatStore = (IDataStore) context.getBean("metricStatStore");
        String key = minute + "." + statService.getStatConfig().getInstanceId() + "." + name + "." + StatLevel.Metric;
        waitFor(() -> metricStatStore.get(key) != null);
        StatLite persisted = (StatLite) metricStatStore.get(key);
        assertNotNull("bucket " + key + " persisted", persisted);
        assertEquals(3, persisted.getCount());
        assertEquals(minute, persisted.getTimestamp());

        // the management listing's default window is the last 15 epoch minutes
        for (String query : new String[] {"", "?_s=from%3D%3D" + (minute - 1) + "%3Bto%3D%3D" + (minute + 1)}) {
            HttpResponse<String> stats = TestWebapp.send(HttpRequest.newBuilder(URI.create(webapp.base + "/rs/svc/mgmt/farms/1/stats/" + query)).GET(), token);
            assertEquals(stats.body(), 200, stats.statusCode());
            assertTrue(query + ": " + stats.body(), stats.body().contains("\"metric\":\"" + name + "\""));
        }
    }

    @Test
    public void aCallTheProgramTimesIsBucketedByItsEpochMinute() throws Exception {
        StatServiceImpl statService = (StatServiceImpl) context.getBean("statServiceImpl");
        // the replicator's client times each security event it sends
        statService.updateMetricConfig(new MetricConfig("sessionEventsReplicator.onSecurityEvent", true, TimeUnit.MINUTES));
        Map<String, StatStore> stores = statService.getStats(StatLevel.Metric);
        long before = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis());
        webapp.login("stats.agent", "secret");
        waitFor(() -> count(stores.get("sessionEventsReplicator.onSecurityEventrmq")) > 0);
        long after = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis());
        long bucket = stores.get("sessionEventsReplicator.onSecurityEventrmq").getStats().keySet().iterator().next();
        assertTrue(before + " <= " + bucket + " <= " + after, before <= bucket && bucket <= after);
    }

    @Test
    public void aUsersOwnEntryForAMetricTurnsItsUserStatsOn() {
        StatServiceImpl statService = (StatServiceImpl) context.getBean("statServiceImpl");
        String metric = "userStat" + System.currentTimeMillis();
        statService.updateMetricConfig(new MetricConfig(metric, true, TimeUnit.MINUTES));
        statService.updateMetricConfig(new MetricConfig(metric + ".9117.u1", true, TimeUnit.MINUTES));
        assertTrue(statService.getStatConfig().isStatEnabledForUser(metric, 9117L, "u1"));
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
