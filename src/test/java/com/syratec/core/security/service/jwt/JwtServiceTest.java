package com.syratec.core.security.service.jwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syratec.core.app.Session;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.standin.sso.LocalJwksIssuer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Service-to-service sessions from JWTs of an issuer the org trusts (the stand-in issuer's JWKS on
 * this machine), through the JWT service as the Spring context joins it; org 93001 is made here.
 */
public class JwtServiceTest {

    private static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/appsvcs?serverTimezone=UTC";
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

        try (Connection c = db(); Statement s = c.createStatement()) {
            s.executeUpdate("DELETE FROM domain_cloud_trusted_issuers WHERE domain_id = " + ORG);
            s.executeUpdate("DELETE FROM domains WHERE id = " + ORG);
            s.executeUpdate("DELETE FROM farm_routes WHERE farm_id = 93");
            s.executeUpdate("DELETE FROM farms WHERE id = 93");
            s.executeUpdate("INSERT INTO farm_routes (farm_id) VALUES (93)");
            s.executeUpdate("INSERT INTO farms (id, name, version, state) VALUES (93, 'farm93', '12.1.0', 'enabled')");
            s.executeUpdate("INSERT INTO domains (id, name, partition_id, company_id, farm_id) VALUES (" + ORG + ", 'org93001', 93001, 0, 93)");
            try (PreparedStatement p = c.prepareStatement("INSERT INTO domain_cloud_trusted_issuers (domain_id, issuer) VALUES (?, ?)")) {
                p.setLong(1, ORG);
                p.setString(2, issuer.getIssuer());
                p.executeUpdate();
            }
        }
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
    }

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
        String forged = parts[0] + "." + parts[1] + "." + token("Other").split("\\.")[2];
        assertNull(jwtService.buildService2ServiceSession(forged, "93001", ORG));
    }

    @Test
    public void tokenWithoutServiceRoleOrForOrgNotTrustingIssuerIsRefused() {
        assertNull(jwtService.buildService2ServiceSession(token("Agent"), "93001", ORG));
        assertNull(jwtService.buildService2ServiceSession(token(JwtService.SERVICE_2_SERVICE), "93002", 93002L));
    }

    @Test
    public void loginTokenNamesItsUserOnlyWhenItsDomainTrustsTheIssuer() {
        Map<String, Object> claims = new HashMap<>();
        claims.put("username", "agent@org93001");
        claims.put("domainId", ORG);
        JwtParsedInfo info = jwtService.parseToken(issuer.sign(claims));
        assertEquals("agent@org93001", info.getUsername());
        assertEquals(Long.valueOf(ORG), info.getDomainId());

        claims.put("domainId", 93002L);
        assertNull(jwtService.parseToken(issuer.sign(claims)));
    }
}
