/*
 * Starts a local HTTP server on a free port, inserts domain 97301 with its cloud service URI
 * pointing at that server, then loads a lazy security context and gets the aclService bean. Each
 * test signs a user in by putting a session into SessionHolder. The service then asks the handler
 * for that user's permissions, sending the session token as a bearer header. The session is
 * cleared after each test and the server is stopped after the class.
 */
package com.syratec.svc.base.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.core.security.data.UserPrincipalBuilder;
import com.syratec.svc.base.acl.interfaces.IAclService;
import com.syratec.test.TestDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * User permissions from the ACL service through the program's aclService bean. A local HTTP handler
 * stands in for the ACL users API: it knows the permissions of each session token of org 97301 (made
 * here, with its cloud service address on this machine) and answers 401 to any other token.
 */
public class AclServiceTest {

    /**
     * Keys are whole Authorization header values, so only a session with token id token-97311 gets
     * the JSON array; any other token gets 401.
     */
    private static final Map<String, String> PERMISSIONS = Map.of("Bearer token-97311", "[\"ViewUsers\",\"EditUsers\"]");

    private static ClassPathXmlApplicationContext context;
    private static HttpServer acl;

    @BeforeClass
    public static void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        acl = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The service URI stored below is url + "/acl", so this path is that URI followed by
        // /domains/97301/users/current/permissions.
        acl.createContext("/acl/domains/97301/users/current/permissions", exchange -> {
            String permissions = PERMISSIONS.get(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (permissions != null ? permissions : "{\"error\":\"unknown token\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The status follows the token, and the length is the exact byte count written next.
            exchange.sendResponseHeaders(permissions != null ? 200 : 401, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        acl.start();
        String url = "http://localhost:" + acl.getAddress().getPort();

        TestDatabase.loadSchema();
        // Deleting first lets reruns against the same database insert the row afresh with this
        // run's port.
        TestDatabase.execute("DELETE FROM domains WHERE id = ?", 97301);
        TestDatabase.execute("INSERT INTO domains (id, name, company_id, cloud_auth_uri, cloud_service_uri) VALUES (?, ?, ?, ?, ?)",
                97301, "org97301", 0, url + "/auth", url + "/acl");
        // Loaded last, after the handler is running and the domain row points at it.
        context = FrameworkTestContext.loadLazy("security-test-context.xml");
    }

    @AfterClass
    public static void tearDown() {
        // context stays null if setUp failed before loading it; the server is then stopped with no
        // delay for open exchanges.
        if (context != null) {
            context.close();
        }
        acl.stop(0);
    }

    @After
    public void clearThread() {
        SessionHolder.clearContext();
    }

    private static void signIn(String tokenId) {
        Session session = Session.SessionBuilder.build();
        session.setUserPrincipal(new UserPrincipalBuilder().setTokenId(tokenId).setOrgId(97301L).build());
        SessionHolder.setSession(session);
    }

    @Test
    public void permissionsOfTheSessionUserComeFromTheAclServiceAndARefusalGivesNone() {
        IAclService aclService = context.getBean("aclService", IAclService.class);

        signIn("token-97311");
        // The list keeps the order of the JSON array.
        assertEquals(List.of("ViewUsers", "EditUsers"), aclService.listCurrentUserPermissions(97301L));

        signIn("token-97312");
        // The 401 for token-97312 gives null, not an empty list.
        assertNull(aclService.listCurrentUserPermissions(97301L));
    }
}
