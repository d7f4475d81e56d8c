package com.syratec.cloud.svc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.core.security.data.UserPrincipalBuilder;
import com.syratec.services.acl.api.rest.retrofit2.UsersApi;
import com.syratec.svc.base.acl.interfaces.IAclProxyClientsCache;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Cloud service clients of a domain (the ACL proxy client is the program's one): built for the
 * domain's cloud addresses and calling with the current session's token; a local HTTP handler
 * stands in for the cloud service. Orgs 95001..95003 are made here.
 */
public class CloudServiceClientsTest {

    private static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/appsvcs?serverTimezone=UTC";

    private static ClassPathXmlApplicationContext context;
    private static HttpServer cloud;
    private static final List<String> calls = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void setUp() throws Exception {
        cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/", exchange -> {
            calls.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = "[\"ViewUsers\"]".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        cloud.start();
        String url = "http://localhost:" + cloud.getAddress().getPort();

        try (Connection c = db(); Statement s = c.createStatement()) {
            s.executeUpdate("DELETE FROM domains WHERE id IN (95001, 95002, 95003)");
            s.executeUpdate("INSERT INTO domains (id, name, company_id, cloud_auth_uri, cloud_service_uri) VALUES"
                    + " (95001, 'org95001', 0, '" + url + "/auth', '" + url + "/svc'),"
                    + " (95002, 'org95002', 0, '" + url + "/auth', '" + url + "/svc'),"
                    + " (95003, 'org95003', 0, '" + url + "/auth', '" + url + "/other')");
        }
        context = FrameworkTestContext.loadLazy("security-test-context.xml");
    }

    /** a webapp's shutdown takes the driver out of DriverManager, so the driver is asked directly */
    private static Connection db() throws SQLException {
        Properties user = new Properties();
        user.put("user", "appsvcs");
        user.put("password", "appsvcs");
        return new com.mysql.cj.jdbc.Driver().connect(DB_URL, user);
    }

    @AfterClass
    public static void tearDown() {
        if (context != null) {
            context.close();
        }
        cloud.stop(0);
    }

    @After
    public void clearThread() {
        SessionHolder.clearContext();
    }

    @Test
    public void domainClientCallsItsCloudServiceWithSessionTokenAndIsSharedBySameAddresses() throws Exception {
        Session session = Session.SessionBuilder.build();
        session.setUserPrincipal(new UserPrincipalBuilder().setTokenId("token-95001").setOrgId(95001L).build());
        SessionHolder.setSession(session);
        IAclProxyClientsCache clients = context.getBean("aclProxyClientsCache", IAclProxyClientsCache.class);

        UsersApi api = clients.getServiceClient(95001L);
        assertEquals(List.of("ViewUsers"), api.listCurrentUserPermissions("95001").execute().body());
        assertEquals(List.of("/svc/domains/95001/users/current/permissions Bearer token-95001"), calls);

        assertSame(api, clients.getServiceClient(95002L));
        assertNotSame(api, clients.getServiceClient(95003L));
    }
}
