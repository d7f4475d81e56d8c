/*
 * Drives the /mgmt REST resource over HTTP in a started webapp. start() sets system properties
 * before the webapp starts, including enabling the management service. It then writes farm 1, org
 * 9102 and its agent mgmt.user to the test database and logs that user in; the token goes with
 * every request through TestWebapp.send. Tests read farms, orgs, logged-in users, data store
 * entries and stats; they set and reset org and global log levels, and turn the service off
 * through EntityUtil to see it refuse. The log level and enabled-service tests restore what they
 * change in finally blocks.
 */
package com.syratec.svc.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syratec.core.db.EntityUtil;
import com.syratec.core.stat.MetricConfig;
import com.syratec.core.stat.impl.StatServiceImpl;
import com.syratec.test.TestDatabase;
import com.syratec.test.TestWebapp;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;

/**
 * The management REST resource /mgmt in the started webapp, called over HTTP by a logged-in
 * user.
 */
public class MgmtRestWebappTest {

    private static TestWebapp webapp;
    private static String base;
    private static String token;
    private static WebApplicationContext spring;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("sso.standin.jwks.port", "0");
        System.setProperty("sso.standin.idp.entityId", "http://localhost:0/idp");
        // Set before TestWebapp.start so the webapp sees the service as enabled when it starts.
        System.setProperty("fdm.mgmt.service.enabled", "true");
        webapp = TestWebapp.start();
        base = webapp.base + "/rs/svc/mgmt";
        spring = webapp.spring();
        createUser();
        // The user must exist in the database before login, which is why createUser runs first.
        token = webapp.login("mgmt.user", "secret");
    }

    @AfterClass
    public static void stop() throws Exception {
        // start may have failed before webapp was assigned, leaving it null.
        if (webapp != null) {
            webapp.stop();
        }
    }

    @Test
    public void farmsOrgsAndLoggedInUsers() throws Exception {
        HttpResponse<String> farms = get("/farms/", token);
        assertEquals(farms.body(), 200, farms.statusCode());
        // Farm ids are rendered as JSON strings, so the match is on "id":"1".
        assertTrue(farms.body(), farms.body().contains("\"id\":\"1\""));

        HttpResponse<String> orgs = get("/farms/1/orgs", token);
        assertEquals(orgs.body(), 200, orgs.statusCode());
        assertTrue(orgs.body(), orgs.body().contains("\"9102\""));

        HttpResponse<String> users = get("/farms/1/orgs/9102/loggedInUsers", token);
        assertEquals(users.body(), 200, users.statusCode());
        // Exactly one logged-in user in org 9102, the one logged in at start, returned as a
        // one-element JSON array.
        assertEquals("[\"mgmt.user\"]", users.body());

        HttpResponse<String> all = get("/farms/1/loggedInUsers", token);
        assertEquals(all.body(), 200, all.statusCode());
        assertTrue(all.body(), all.body().contains("mgmt.user"));
    }

    @Test
    public void dataStoreDumpShowsTheSessionsToken() throws Exception {
        // The key is the user name, and the dumped entry must contain this session's token.
        HttpResponse<String> data = get("/farms/1/dataStores/userNameStore/data/key/mgmt.user", token);
        assertEquals(data.body(), 200, data.statusCode());
        assertTrue(data.body(), data.body().contains(token));
    }

    @Test
    public void statsPersistedByTheProgramAreListedByTheirTimestamps() throws Exception {
        StatServiceImpl statService = (StatServiceImpl) spring.getBean("statServiceImpl");
        // The timestamp suffix gives a metric name that no earlier run can already have stored.
        String metric = "mgmtStat" + System.currentTimeMillis();
        // Enables the metric with minute granularity, matching the three-minute offset of the call
        // below.
        statService.updateMetricConfig(new MetricConfig(metric, true, TimeUnit.MINUTES));
        // a call that started three minutes ago is in a complete bucket, so the persister stores it on its next run
        statService.addStat(metric, ".REST", false, System.nanoTime() - TimeUnit.MINUTES.toNanos(3), 5_000_000L);
        HttpResponse<String> stats = null;
        // Polls up to 40 times at 500 ms, about 20 seconds, until the listing contains the metric,
        // since it appears only after the persister runs.
        for (int i = 0; i < 40 && (stats == null || !stats.body().contains(metric)); i++) {
            Thread.sleep(500);
            // the default window: the last 15 epoch minutes
            stats = get("/farms/1/stats/", token);
        }
        assertEquals(stats.body(), 200, stats.statusCode());
        // The listed name is the configured metric plus the .REST suffix given to addStat.
        assertTrue(stats.body(), stats.body().contains("\"metric\":\"" + metric + ".REST\""));
    }

    @Test
    public void orgLogLevelsAreSetAndReadBack() throws Exception {
        try {
            // Sets org 9102 to DEBUG with a JSON map of org id to level; either 200 or 204 counts
            // as success.
            HttpResponse<String> put = send(HttpRequest.newBuilder(URI.create(base + "/orgs/log_levels"))
                    .PUT(HttpRequest.BodyPublishers.ofString("{\"9102\":\"DEBUG\"}")).header("Content-Type", "application/json"), token);
            assertTrue(put.body(), put.statusCode() == 204 || put.statusCode() == 200);
            // POST with a list of org ids reads their levels back in the same map shape.
            HttpResponse<String> levels = send(HttpRequest.newBuilder(URI.create(base + "/orgs/log_levels"))
                    .POST(HttpRequest.BodyPublishers.ofString("[\"9102\"]")).header("Content-Type", "application/json"), token);
            assertEquals(levels.body(), "{\"9102\":\"DEBUG\"}", levels.body());
        } finally {
            // The reset runs even when an assertion fails, so org 9102 does not keep DEBUG for
            // later tests.
            send(HttpRequest.newBuilder(URI.create(base + "/orgs/log_levels/reset"))
                    .POST(HttpRequest.BodyPublishers.ofString("[\"9102\"]")).header("Content-Type", "application/json"), token);
        }
    }

    @Test
    public void userRouteListsTheLoggedInUsersStoreEntries() throws Exception {
        HttpResponse<String> data = get("/farms/1/users/mgmt.user", token);
        assertEquals(data.body(), 200, data.statusCode());
        // the session store's entry is keyed by the session's token
        assertTrue(data.body(), data.body().contains(token));
        // the user name store's entry is keyed by the user's name
        assertTrue(data.body(), data.body().contains("\"key\":\"mgmt.user\",\"value\":\"\\\"" + token + "\\\"\""));
    }

    @Test
    public void globalLogLevelIsSetAndRead() throws Exception {
        // The root level is saved so finally can restore it directly, in addition to the reset
        // call.
        Level before = LogManager.getRootLogger().getLevel();
        try {
            // The body is the bare level name, sent with a JSON content type.
            HttpResponse<String> put = send(HttpRequest.newBuilder(URI.create(base + "/global_log_level"))
                    .PUT(HttpRequest.BodyPublishers.ofString("TRACE")).header("Content-Type", "application/json"), token);
            assertTrue(put.body(), put.statusCode() == 204 || put.statusCode() == 200);
            HttpResponse<String> level = get("/global_log_level", token);
            assertEquals(200, level.statusCode());
            assertTrue(level.body(), level.body().contains("TRACE"));

            // An unknown level name is answered with errorCode 400 in the body and must leave the
            // level at TRACE.
            HttpResponse<String> unknown = send(HttpRequest.newBuilder(URI.create(base + "/global_log_level"))
                    .PUT(HttpRequest.BodyPublishers.ofString("NOPE")).header("Content-Type", "application/json"), token);
            assertTrue(unknown.body(), unknown.body().contains("\"errorCode\":400"));
            assertTrue(get("/global_log_level", token).body().contains("TRACE"));
        } finally {
            send(HttpRequest.newBuilder(URI.create(base + "/global_log_level/reset")).POST(HttpRequest.BodyPublishers.noBody())
                    .header("Content-Type", "application/json"), token);
            // Restores the exact root level seen before the test, whatever the reset call left
            // behind.
            org.apache.logging.log4j.core.config.Configurator.setRootLevel(before);
        }
    }

    @Test
    public void disabledServiceRefusesLoggedInUser() throws Exception {
        // as a vcc_config change would, through the settings the service reads
        EntityUtil entityUtil = (EntityUtil) spring.getBean("entityUtil");
        // Changed at run time in the running webapp, after the service was enabled at start.
        entityUtil.setProperty("fdm.mgmt.service.enabled", "false");
        try {
            HttpResponse<String> farms = get("/farms/", token);
            // the service's own errors answer 435 with the error in the body
            assertEquals(farms.body(), 435, farms.statusCode());
            // farm-1 is the farm name written in createUser, so its absence shows the farm list
            // was not returned.
            assertFalse(farms.body(), farms.body().contains("farm-1"));
        } finally {
            entityUtil.setProperty("fdm.mgmt.service.enabled", "true");
        }
    }

    private static void createUser() throws Exception {
        // INSERT IGNORE keeps an existing farm 1 as it is, while REPLACE overwrites the org row,
        // so reruns succeed.
        TestDatabase.execute("INSERT IGNORE INTO farms (id, name, version, state) VALUES (?, ?, ?, ?)", 1, "farm-1", "1.0", "enabled");
        TestDatabase.execute("REPLACE INTO domains (id, name, farm_id, data_center_id) VALUES (?, ?, ?, ?)", 9102, "mgmt-test", 1, 1);
        TestDatabase.replaceAgent(9102, 9102, "mgmt.user");
    }

    /**
     * The path is relative to base: for example, /farms/1/orgs becomes the webapp base plus
     * /rs/svc/mgmt/farms/1/orgs.
     */
    private static HttpResponse<String> get(String path, String token) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).GET(), token);
    }

    private static HttpResponse<String> send(HttpRequest.Builder req, String token) throws Exception {
        return TestWebapp.send(req, token);
    }
}
