package com.syratec.core.security.service.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.security.service.jwt.JwtService;
import com.syratec.standin.sso.LocalJwksIssuer;
import com.syratec.test.TestDatabase;
import com.syratec.test.TestWebapp;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;

/**
 * Sign-ins that PreAuthFilter makes in the running webapp: an integration SSO token on a metadata
 * URI, and a service JWT on an /orgs/{id} path. Org 96001 and its user are made here.
 */
public class PreAuthSsoWebappTest {

    private static final long ORG = 96001L;

    private static TestWebapp webapp;
    private static WebApplicationContext spring;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.execute("DELETE FROM domain_cloud_trusted_issuers WHERE domain_id = ?", ORG);
        TestDatabase.execute("DELETE FROM user_launch_tokens WHERE domain_id = ?", ORG);
        TestDatabase.execute("DELETE FROM user_roles WHERE user_id = ?", 96011);
        TestDatabase.execute("DELETE FROM users WHERE domain_id = ?", ORG);
        TestDatabase.execute("DELETE FROM domains WHERE id = ?", ORG);
        // on this server's farm (farm.id), so the session injection filter lets its requests pass
        TestDatabase.execute("INSERT INTO domains (id, name, partition_id, company_id, farm_id) VALUES (?, ?, ?, ?, ?)", ORG, "org96001", 96001, 0, 1);
        // active user (vcc flag bit 15), web agent (flags3 bit 22)
        TestDatabase.execute("INSERT INTO users (id, domain_id, username, first_name, last_name, vcc_flags, vcc_flags2, vcc_flags3, vcc_flags4)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", 96011, ORG, "agent@org96001", "Ann", "Doe", 1L << 15, 0, 1L << 22, 0);
        TestDatabase.execute("INSERT INTO user_roles (user_id, name) VALUES (?, ?)", 96011, "Agent");
        TestDatabase.execute("INSERT INTO user_launch_tokens (id, user_id, domain_id, software_name, type, expiry) VALUES (?, ?, ?, ?, ?, ?)",
                "sso-96011", 96011, ORG, "Integration", 0, System.currentTimeMillis() + 3_600_000L);
        // the stand-ins on free ports (settings of the environment win over the file's)
        System.setProperty("sso.standin.jwks.port", "0");
        System.setProperty("sso.standin.idp.entityId", "http://localhost:0/idp");
        webapp = TestWebapp.start();
        base = webapp.base + "/rs/svc";
        spring = webapp.spring();
        TestDatabase.execute("INSERT INTO domain_cloud_trusted_issuers (domain_id, issuer) VALUES (?, ?)",
                ORG, spring.getBean("localJwksIssuer", LocalJwksIssuer.class).getIssuer());
    }

    @AfterClass
    public static void stop() throws Exception {
        if (webapp != null) {
            webapp.stop();
        }
    }

    @Test
    public void integrationSsoTokenOnMetadataUriLogsInAndUnknownTokenIsRefused() throws Exception {
        // signed in, the request reaches the JAX-RS resources: none is at this path
        assertTrue(metadata("sso-96011").body().contains("\"errorCode\":404"));
        assertNotNull(spring.getBean("securityService", ISecurityService.class).getSessionByUsername("agent@org96001"));

        // errors of the filter come as 435 with the code in the body
        HttpResponse<String> refused = metadata("no-such-token");
        assertEquals(435, refused.statusCode());
        assertTrue(refused.body().contains("\"errorCode\":401"));
    }

    @Test
    public void serviceJwtIsAcceptedOnlyOnOrgsPaths() throws Exception {
        Map<String, Object> claims = new HashMap<>();
        claims.put("jti", "call-96001");
        claims.put("roles", List.of(JwtService.SERVICE_2_SERVICE));
        String jwt = spring.getBean("localJwksIssuer", LocalJwksIssuer.class).sign(claims);

        assertTrue(get("/orgs/96001/users", jwt).body().contains("\"errorCode\":404"));
        // a JWT is never taken as a session token
        assertEquals(401, get("/auth/event", jwt).statusCode());
    }

    /** the integration's SSO token and org come as headers (or cookies) */
    private static HttpResponse<String> metadata(String ssoToken) throws Exception {
        return TestWebapp.send(HttpRequest.newBuilder(URI.create(base + "/auth/metadata")).GET()
                .header("Integration-Authorization", ssoToken).header("Integration-TenantId", "96001"), null);
    }

    private static HttpResponse<String> get(String path, String bearer) throws Exception {
        return TestWebapp.send(HttpRequest.newBuilder(URI.create(base + path)).GET(), bearer);
    }
}
