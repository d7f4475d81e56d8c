/*
 * Boots the whole webapp once for the class. It takes the security service and the shared set of
 * app security event listeners from its Spring context, adds a recording listener to that set, and
 * seeds one agent. Tests log in over HTTP to get a bearer token, post security event JSON to
 * /rs/svc/auth/event with it, and check both the status code and what the recorder saw. The status
 * probes are called without a token. The received list is static and shared with the recorder, so
 * it is cleared before each test.
 */
package com.syratec.core.security.service.auth.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.security.ISecurityEventListener;
import com.syratec.core.security.ISecurityEventMessage;
import com.syratec.core.security.SecurityEventType;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.svc.login.LogoutMode;
import com.syratec.test.TestDatabase;
import com.syratec.test.TestWebapp;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;

/**
 * Starts the webapp from its web.xml in Jetty and talks to it over HTTP: the security event
 * endpoint behind the bearer-token check.
 */
public class WebappStartTest {

    private static TestWebapp webapp;
    private static WebApplicationContext spring;
    private static ISecurityService securityService;
    private static String base;
    /**
     * Filled by Recorder while the app handles a request and read by the test once the response
     * has arrived.
     */
    private static final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeClass
    @SuppressWarnings("unchecked")
    public static void start() throws Exception {
        webapp = TestWebapp.start();
        base = webapp.base + "/rs/svc";
        spring = webapp.spring();
        securityService = (ISecurityService) spring.getBean("securityService");
        ((Set<ISecurityEventListener>) spring.getBean("appSecurityEventListeners")).add(new Recorder());
        createUser();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (webapp != null) {
            webapp.stop();
        }
    }

    @Before
    public void clear() {
        received.clear();
    }

    @Test
    public void statusProbesAnswerWithoutToken() throws Exception {
        HttpResponse<String> resp = send(HttpRequest.newBuilder(URI.create(base + "/auth/status")).GET(), null);
        assertEquals(200, resp.statusCode());
        assertEquals("OK", resp.body());
        // the load balancer's probe needs no token either
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(base + "/server/status")).GET(), null).statusCode());
    }

    @Test
    public void loginEventReachesListenersAndLogoutWithoutSessionReachesNone() throws Exception {
        String token = login();
        // The message's tokenId "t-login" differs from the bearer token. The record shows the
        // message's id first, then the token of the session bound while the listener ran, which is
        // the caller's session.
        assertEquals(204, postEvent(token, SecurityEventType.Login, "t-login").statusCode());
        assertEquals(List.of("onLogin:t-login:" + token), received);

        received.clear();
        // A logout event naming a token with no session still answers 204, yet no listener is
        // called.
        assertEquals(204, postEvent(token, SecurityEventType.Logout, "no-such-token").statusCode());
        assertTrue(received.isEmpty());
    }

    @Test
    public void logoutEventRunsWithTheTokensSessionBound() throws Exception {
        String token = login();
        // Here the message names the caller's own token, so both ids in the record are that token.
        assertEquals(204, postEvent(token, SecurityEventType.BeforeLogout, token).statusCode());
        assertEquals(List.of("onBeforeLogout:" + token + ":" + token), received);
    }

    @Test
    public void unknownTokenGets401WithEntryPointBody() throws Exception {
        HttpResponse<String> resp = postEvent("unknown-token", SecurityEventType.Login, "t");
        // The 401 body carries the JSON error detail with the not-logged-in message, and no
        // listener runs.
        assertEquals(401, resp.statusCode());
        assertTrue(resp.body(), resp.body().contains("\"five9ExceptionDetail\"") && resp.body().contains("User is not logged in."));
        assertTrue(received.isEmpty());
    }

    @Test
    public void loggedOutTokenGets401() throws Exception {
        String token = login();
        // The logout runs inside a request set up by TestWebapp.inRequest and must report true.
        // Anything the recorder heard from it is cleared before the post.
        assertTrue(TestWebapp.inRequest(() -> securityService.invalidateSession(token, LogoutMode.NORMAL, "test")));
        received.clear();
        assertEquals(401, postEvent(token, SecurityEventType.Login, "t").statusCode());
        assertTrue(received.isEmpty());
    }

    /** An active agent with a password, in an org of this farm. */
    private static void createUser() throws Exception {
        // REPLACE lets the setup run again over a row left by an earlier run. Org 9101 is also the
        // domainId that postEvent sends.
        TestDatabase.execute("REPLACE INTO domains (id, name, farm_id, data_center_id) VALUES (?, ?, ?, ?)", 9101, "webapp-test", 1, 1);
        TestDatabase.replaceAgent(9101, 9101, "webapp.user");
    }

    private static String login() throws Exception {
        return webapp.login("webapp.user", "secret");
    }

    private static HttpResponse<String> postEvent(String token, SecurityEventType type, String tokenId) throws Exception {
        // The body's tokenId is the token the event is about, while the token argument is only the
        // bearer credential of the request. The username and domainId are fixed to the seeded
        // agent.
        String json = "{\"username\":\"webapp.user\",\"tokenId\":\"" + tokenId + "\",\"eventType\":\"" + type + "\",\"domainId\":9101}";
        return send(HttpRequest.newBuilder(URI.create(base + "/auth/event")).POST(HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json"), token);
    }

    private static HttpResponse<String> send(HttpRequest.Builder req, String token) throws Exception {
        // A null token sends the request without a bearer credential, as the status probes do.
        return TestWebapp.send(req, token);
    }

    /** Records each call with the token of the session bound while it runs. */
    private static class Recorder implements ISecurityEventListener {
        /**
         * Each record reads kind:message token id:bound session token id. String concatenation
         * writes "null" when no session is bound.
         */
        private void add(String what, ISecurityEventMessage m) {
            Session bound = SessionHolder.getSession();
            received.add(what + ":" + m.getTokenId() + ":" + (bound == null ? null : bound.getTokenId()));
        }
        public void onLogin(ISecurityEventMessage m) { add("onLogin", m); }
        public void onBeforeLogout(ISecurityEventMessage m) { add("onBeforeLogout", m); }
        public void onLogout(ISecurityEventMessage m) { add("onLogout", m); }
        public void onLogoutFromAnotherDC(ISecurityEventMessage m) { add("onLogoutFromAnotherDC", m); }
        public int getPriority() { return 0; }
        /**
         * The recorder reports itself synchronous, and the tests read the list as soon as the HTTP
         * response is back.
         */
        public boolean isSynchronous() { return true; }
    }
}
