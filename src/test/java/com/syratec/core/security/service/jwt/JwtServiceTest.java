/*
 * Checks that the JWT service builds a service-to-service session only for a token that the local
 * JWKS issuer signed, that carries the service role, and whose org lists that issuer as trusted.
 * setUp fixes the issuer's port through a system property before loading the Spring context. It
 * then reads the issuer name back from the bean to seed the org's trusted-issuer row, so the
 * context must load before the inserts. Both tests sign their tokens through token(), which uses
 * the same issuer bean, and tearDown closes the context.
 */
package com.syratec.core.security.service.jwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syratec.core.app.Session;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.standin.sso.LocalJwksIssuer;
import com.syratec.test.TestDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Service-to-service sessions from JWTs of an issuer the org trusts (the stand-in issuer's JWKS on
 * this machine), through the JWT service as the Spring context joins it; org 93001 is made here.
 */
public class JwtServiceTest {

    private static final long ORG = 93001L;

    private static ClassPathXmlApplicationContext context;
    private static JwtService jwtService;
    private static LocalJwksIssuer issuer;

    @BeforeClass
    public static void setUp() throws Exception {
        // the stand-in issuer on a free port (settings of the environment win over the file's)
        System.setProperty("sso.standin.jwks.port", "0");
        context = FrameworkTestContext.loadLazy("security-test-context.xml");
        jwtService = context.getBean("jwtService", JwtService.class);
        issuer = context.getBean("localJwksIssuer", LocalJwksIssuer.class);

        // Deletes run before the inserts, child rows first, so a rerun after an earlier run or
        // failure does not collide with leftover rows.
        TestDatabase.execute("DELETE FROM domain_cloud_trusted_issuers WHERE domain_id = ?", ORG);
        TestDatabase.execute("DELETE FROM domains WHERE id = ?", ORG);
        TestDatabase.execute("DELETE FROM farm_routes WHERE farm_id = ?", 93);
        TestDatabase.execute("DELETE FROM farms WHERE id = ?", 93);
        TestDatabase.execute("INSERT INTO farm_routes (farm_id) VALUES (?)", 93);
        TestDatabase.execute("INSERT INTO farms (id, name, version, state) VALUES (?, ?, ?, ?)", 93, "farm93", "12.1.0", "enabled");
        TestDatabase.execute("INSERT INTO domains (id, name, partition_id, company_id, farm_id) VALUES (?, ?, ?, ?, ?)", ORG, "org93001", 93001, 0, 93);
        TestDatabase.execute("INSERT INTO domain_cloud_trusted_issuers (domain_id, issuer) VALUES (?, ?)", ORG, issuer.getIssuer());
    }

    @AfterClass
    public static void tearDown() {
        if (context != null) {
            context.close();
        }
    }

    /**
     * Each call signs fresh claims with a jti of "call-" plus the role and a one-element roles
     * list; for example, token("Agent") carries roles ["Agent"].
     */
    private static String token(String role) {
        Map<String, Object> claims = new HashMap<>();
        claims.put("jti", "call-" + role);
        claims.put("roles", List.of(role));
        return issuer.sign(claims);
    }

    @Test
    public void trustedServiceTokenBuildsSessionAndWrongSignatureIsRefused() {
        String token = token(JwtService.SERVICE_2_SERVICE);
        Session session = jwtService.buildService2ServiceSession(token, "93001", ORG);
        assertEquals(JwtService.SERVICE_2_SERVICE, session.getUser().getUsername());
        assertEquals(Long.valueOf(ORG), session.getUser().getOrgId());
        assertEquals(Long.valueOf(93), session.getFarmId());

        // the same header and claims under another token's signature
        String[] parts = token.split("\\.");
        // Splitting on '.' gives header, payload and signature. This joins the service token's
        // first two parts with the signature of a token signed for role "Other", so the claims are
        // valid but the signature does not match them, and the null result marks the refusal.
        String forged = parts[0] + "." + parts[1] + "." + token("Other").split("\\.")[2];
        assertNull(jwtService.buildService2ServiceSession(forged, "93001", ORG));
    }

    @Test
    public void tokenWithoutServiceRoleOrForOrgNotTrustingIssuerIsRefused() {
        assertNull(jwtService.buildService2ServiceSession(token("Agent"), "93001", ORG));
        // Org 93002 has no trusted-issuer row, so even a correctly signed service token is refused
        // for it.
        assertNull(jwtService.buildService2ServiceSession(token(JwtService.SERVICE_2_SERVICE), "93002", 93002L));
    }
}
