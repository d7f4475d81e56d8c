package com.syratec.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syratec.test.TestDatabase;
import com.syratec.test.TestWebapp;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The webapp's filters over HTTP: route check of the session injection filter, CORS origin
 * check against the DB whitelist, session-expiration header. Orgs 98001 (this farm, 1)
 * and 98002 (farm 98), their agents and whitelist rows are made here.
 */
public class WebFiltersTest {

    private static final String PARTNER = "https://app.partner98.example.com";
    private static final String OTHER_ORGS_PARTNER = "https://app.partner98b.example.com";

    private static TestWebapp webapp;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.loadSchema();
        TestDatabase.execute("DELETE FROM user_roles WHERE user_id IN (?, ?)", 98011, 98021);
        TestDatabase.execute("DELETE FROM users WHERE domain_id IN (?, ?)", 98001, 98002);
        TestDatabase.execute("DELETE FROM domains WHERE id IN (?, ?)", 98001, 98002);
        TestDatabase.execute("DELETE FROM farm_routes WHERE farm_id = ?", 98);
        TestDatabase.execute("DELETE FROM cors_origin_whitelist WHERE origin LIKE ?", "%partner98%");
        TestDatabase.execute("INSERT IGNORE INTO farm_routes (farm_id, api_route_key, ui_route_key, stream_route_key) VALUES (?, ?, ?, ?)",
                1, "api1", "ui1", "stream1");
        TestDatabase.execute("INSERT INTO farm_routes (farm_id, api_route_key, ui_route_key, stream_route_key) VALUES (?, ?, ?, ?)",
                98, "api98", "ui98", "stream98");
        TestDatabase.execute("INSERT INTO domains (id, name, partition_id, company_id, farm_id) VALUES (?, ?, ?, ?, ?)", 98001, "org98001", 98001, 0, 1);
        TestDatabase.execute("INSERT INTO domains (id, name, partition_id, company_id, farm_id) VALUES (?, ?, ?, ?, ?)", 98002, "org98002", 98002, 0, 98);
        addAgent(98011, 98001);
        addAgent(98021, 98002);
        // whitelisted for org 98001 and for org 98002 (in any case: the loader lowercases)
        TestDatabase.execute("INSERT INTO cors_origin_whitelist (domain_fk, origin) VALUES (?, ?)", 98001, PARTNER.toUpperCase());
        TestDatabase.execute("INSERT INTO cors_origin_whitelist (domain_fk, origin) VALUES (?, ?)", 98002, OTHER_ORGS_PARTNER);

        // stand-ins on free ports; CORS checks on (flag file of the tests)
        System.setProperty("sso.standin.jwks.port", "0");
        System.setProperty("sso.standin.idp.entityId", "http://localhost:0/idp");
        System.setProperty("features.flagFile", "classpath:features/test-flags.json");
        webapp = TestWebapp.start();
        base = webapp.base + "/rs/svc";
        // the whitelist's first scheduled load comes minutes after the start: load it now
        webapp.spring().getBean(OriginWhitelistLoader.class).loadWhitelist();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (webapp != null) {
            webapp.stop();
        }
    }

    /** an active web agent (vcc flag bit 15, flags3 bit 22) with password "secret" */
    private static void addAgent(long id, long org) throws Exception {
        TestDatabase.execute("INSERT INTO users (id, domain_id, username, password, first_name, last_name, vcc_flags, vcc_flags2, vcc_flags3, vcc_flags4)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, org, "agent@org" + org,
                TestDatabase.passwordHash("secret"), "Ann", "Doe", 1L << 15, 0, 1L << 22, 0);
        TestDatabase.execute("INSERT INTO user_roles (user_id, name) VALUES (?, ?)", id, "Agent");
    }

    /** logs the agent of the org in through the webapp's security service; returns the token */
    private static String login(long org) throws Exception {
        return webapp.login("agent@org" + org, "secret");
    }

    private static HttpResponse<String> send(String method, String path, String token, String origin) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path)).method(method, HttpRequest.BodyPublishers.noBody());
        if (origin != null) {
            req.header("Origin", origin);
        }
        return TestWebapp.send(req, token);
    }

    private static List<String> cookies(HttpResponse<?> resp) {
        return resp.headers().allValues("Set-Cookie");
    }

    private static boolean hasCookie(HttpResponse<?> resp, String nameValue) {
        return cookies(resp).stream().anyMatch(c -> c.startsWith(nameValue + ";") || c.equals(nameValue));
    }

    @Test
    public void agentOfThisFarmGetsThroughWithRouteCookiesAndAgentOfAnotherFarmGets435() throws Exception {
        HttpResponse<String> here = send("GET", "/server/status", login(98001), null);
        assertEquals(200, here.statusCode());
        assertTrue(cookies(here).toString(), hasCookie(here, "farmId=1"));

        String awayToken = login(98002);
        HttpResponse<String> away = send("GET", "/server/status", awayToken, null);
        assertEquals(435, away.statusCode());
        // told to reconnect to farm 98: its route keys in the body and the cookies
        assertTrue(away.body(), away.body().contains("\"errorCode\" : 5001") && away.body().contains("\"apiRouteKey\" : \"api98\""));
        assertTrue(cookies(away).toString(), hasCookie(away, "apiRouteKey=api98") && hasCookie(away, "farmId=98"));
        // requests of the auth service are not checked
        assertEquals(200, send("GET", "/auth/status", awayToken, null).statusCode());
    }

    @Test
    public void whitelistedOriginGetsCorsHeadersAndOthersAreRefused() throws Exception {
        String token = login(98001);
        // the loader read the table at start
        HttpResponse<String> allowed = send("GET", "/server/status", token, PARTNER);
        assertEquals(200, allowed.statusCode());
        assertEquals(PARTNER, allowed.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals("true", allowed.headers().firstValue("Access-Control-Allow-Credentials").orElse(null));

        // an origin of no whitelist, and one whitelisted only for another org: refused, without CORS headers
        for (String origin : new String[] {"https://app.elsewhere98.example.org", OTHER_ORGS_PARTNER}) {
            HttpResponse<String> refused = send("GET", "/server/status", token, origin);
            assertEquals(origin, 403, refused.statusCode());
            assertEquals("You are not authorized to make request from current origin", refused.body());
            assertFalse(refused.headers().firstValue("Access-Control-Allow-Origin").isPresent());
        }

        // a preflight from a whitelisted origin (no token: whitelisted for some org) is answered by the filter
        HttpResponse<String> preflight = send("OPTIONS", "/server/status", null, OTHER_ORGS_PARTNER);
        assertEquals(200, preflight.statusCode());
        assertEquals("OK", preflight.body());
        assertEquals(OTHER_ORGS_PARTNER, preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals("GET, POST, PUT, DELETE, OPTIONS", preflight.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
    }

    @Test
    public void responsesCarryTheSessionExpirationDate() throws Exception {
        // no HTTP session: the session store's TTL (security.session.ttl.seconds) from now
        assertExpiresIn(28_800, send("GET", "/server/status", null, null));

        // with the HTTP session a signed-in request opened: its timeout, which the session listener sets 30 s
        // before the store's entry expires
        String jsessionId = cookies(send("GET", "/server/status", login(98001), null)).stream()
                .filter(c -> c.startsWith("JSESSIONID=")).findFirst().orElse("JSESSIONID=none;").split(";")[0];
        assertExpiresIn(28_770, TestWebapp.send(HttpRequest.newBuilder(URI.create(base + "/server/status")).header("Cookie", jsessionId), null));
    }

    private static void assertExpiresIn(long seconds, HttpResponse<String> resp) {
        long now = System.currentTimeMillis();
        String header = resp.headers().firstValue("Session-Expiration-Date").orElse(null);
        long expiry = ZonedDateTime.parse(header, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        assertTrue(header, Math.abs(now + seconds * 1000 - expiry) < 5_000);
    }
}
