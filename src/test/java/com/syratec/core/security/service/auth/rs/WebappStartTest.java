package com.syratec.core.security.service.auth.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syratec.core.security.ISecurityEventListener;
import com.syratec.core.security.ISecurityEventMessage;
import com.syratec.core.security.SecurityEventType;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.security.service.auth.data.Auth;
import com.syratec.core.security.service.auth.data.PasswordCredentials;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Starts the webapp from its web.xml in Jetty and talks to it over HTTP.
 */
public class WebappStartTest {

    private static Server server;
    private static WebApplicationContext spring;
    private static String base;
    private static final HttpClient http = HttpClient.newHttpClient();
    private static final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeClass
    @SuppressWarnings("unchecked")
    public static void start() throws Exception {
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("002_service/src/main/webapp", "/appsvcs");
        webapp.setParentLoaderPriority(true);
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/appsvcs/rs/svc";
        spring = WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
        ((Set<ISecurityEventListener>) spring.getBean("appSecurityEventListeners")).add(new Recorder());
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Before
    public void clear() {
        received.clear();
    }

    @Test
    public void statusAnswersOk() throws Exception {
        HttpResponse<String> resp = send(HttpRequest.newBuilder(URI.create(base + "/auth/status")).GET(), null);
        assertEquals(200, resp.statusCode());
        assertEquals("OK", resp.body());
    }

    @Test
    public void loginEventReachesListenersAndLogoutWithoutSessionReachesNone() throws Exception {
        String token = login();
        assertEquals(204, postEvent(token, SecurityEventType.Login, "t-login").statusCode());
        assertEquals(List.of("onLogin:t-login"), received);

        received.clear();
        assertEquals(204, postEvent(token, SecurityEventType.Logout, "no-such-token").statusCode());
        assertTrue(received.isEmpty());
    }

    @Test
    public void unknownTokenGets401WithEntryPointBody() throws Exception {
        HttpResponse<String> resp = postEvent("unknown-token", SecurityEventType.Login, "t");
        assertEquals(401, resp.statusCode());
        assertTrue(resp.body(), resp.body().contains("\"five9ExceptionDetail\"") && resp.body().contains("User is not logged in."));
        assertTrue(received.isEmpty());
    }

    /** Logs a user of the local database in through the security service; returns the token id. */
    private static String login() throws Exception {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("secret".toCharArray(), salt, 1000, 256)).getEncoded();
        String stored = "1000:" + Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/appsvcs", "appsvcs", "appsvcs")) {
            c.createStatement().executeUpdate("REPLACE INTO domains (id, name, farm_id, data_center_id) VALUES (9101, 'webapp-test', 1, 1)");
            PreparedStatement ps = c.prepareStatement("REPLACE INTO users (id, domain_id, username, password) VALUES (9101, 9101, 'webapp.user', ?)");
            ps.setString(1, stored);
            ps.executeUpdate();
        }
        ISecurityService securityService = (ISecurityService) spring.getBean("securityService");
        return securityService.createSession(new Auth(new PasswordCredentials("webapp.user", "secret"))).getTokenId();
    }

    private static HttpResponse<String> postEvent(String token, SecurityEventType type, String tokenId) throws Exception {
        String json = "{\"username\":\"user1\",\"tokenId\":\"" + tokenId + "\",\"eventType\":\"" + type + "\",\"domainId\":1}";
        return send(HttpRequest.newBuilder(URI.create(base + "/auth/event")).POST(HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json"), token);
    }

    private static HttpResponse<String> send(HttpRequest.Builder req, String token) throws Exception {
        if (token != null) {
            req.header("Authorization", "Bearer " + token);
        }
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static class Recorder implements ISecurityEventListener {
        public void onLogin(ISecurityEventMessage m) { received.add("onLogin:" + m.getTokenId()); }
        public void onBeforeLogout(ISecurityEventMessage m) { received.add("onBeforeLogout:" + m.getTokenId()); }
        public void onLogout(ISecurityEventMessage m) { received.add("onLogout:" + m.getTokenId()); }
        public void onLogoutFromAnotherDC(ISecurityEventMessage m) { received.add("onLogoutFromAnotherDC:" + m.getTokenId()); }
        public int getPriority() { return 0; }
        public boolean isSynchronous() { return true; }
    }
}
