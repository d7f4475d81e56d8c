package com.syratec.core.security.service.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syratec.core.app.Session;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.standin.sso.LocalSamlIdentityProvider;
import com.syratec.test.TestDatabase;
import com.syratec.test.TestWebapp;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.context.support.HttpRequestHandlerServlet;

/**
 * SAML sign-in through the SP's redirect and assertion consumer (served as web.xml serves them) and
 * the stand-in identity provider on this machine; org 94001 and its user are made here.
 */
public class SamlSsoTest {

    private static final long ORG = 94001L;
    /** the SP's public address (sso.sp.* settings and the client URL below) */
    private static final String SP_BASE = "https://localhost:18080/appsvcs";

    private static ClassPathXmlApplicationContext context;
    private static TestWebapp server;
    private static String base;
    private static LocalSamlIdentityProvider idp;
    private static final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeClass
    public static void setUp() throws Exception {
        // the stand-in IdP on a free port (settings of the environment win over the file's)
        System.setProperty("sso.standin.idp.entityId", "http://localhost:0/idp");
        // Loaded only after the property is set; from here on, every IdP URL and metadata value is
        // taken from the bean's getEntityId() and getCertificatePem(), not from the property text.
        context = FrameworkTestContext.loadLazy("security-test-context.xml");
        idp = context.getBean("localSamlIdentityProvider", LocalSamlIdentityProvider.class);

        TestDatabase.execute("DELETE FROM domain_sso_settings WHERE domain_id = ?", ORG);
        TestDatabase.execute("DELETE FROM user_roles WHERE user_id = ?", 94011);
        TestDatabase.execute("DELETE FROM users WHERE domain_id = ?", ORG);
        TestDatabase.execute("DELETE FROM domains WHERE id = ?", ORG);
        TestDatabase.execute("DELETE FROM farm_routes WHERE farm_id = ?", 94);
        TestDatabase.execute("DELETE FROM farms WHERE id = ?", 94);
        // The client URL is replaced with the host and port of SP_BASE, which is the public prefix
        // the sign-in test expects in the consumer address the IdP is told to post to.
        TestDatabase.execute("DELETE FROM company_properties WHERE company_id = ? AND name = ?", 0, "freedom.web.client_URL");
        TestDatabase.execute("INSERT INTO company_properties (company_id, name, value) VALUES (?, ?, ?)", 0, "freedom.web.client_URL", "localhost:18080");
        TestDatabase.execute("INSERT INTO farm_routes (farm_id) VALUES (?)", 94);
        TestDatabase.execute("INSERT INTO farms (id, name, version, state) VALUES (?, ?, ?, ?)", 94, "farm94", "12.1.0", "enabled");
        TestDatabase.execute("INSERT INTO domains (id, name, partition_id, company_id, farm_id) VALUES (?, ?, ?, ?, ?)", ORG, "org94001", 94001, 0, 94);
        // active user (vcc flag bit 15), web agent (flags3 bit 22); the IdP stand-in signs in its federation id
        TestDatabase.execute("INSERT INTO users (id, domain_id, username, first_name, last_name, saml_federation_id, vcc_flags, vcc_flags2,"
                + " vcc_flags3, vcc_flags4) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 94011, ORG, "agent@org94001", "Ann", "Doe",
                "sso.agent@localhost", 1L << 15, 0, 1L << 22, 0);
        TestDatabase.execute("INSERT INTO user_roles (user_id, name) VALUES (?, ?)", 94011, "Agent");
        TestDatabase.execute("INSERT INTO domain_sso_settings (domain_id, name, issuer_url, valid_until, x509_certificate, post_binding_url,"
                + " redirect_binding_url, name_id_format) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", ORG, "idp1", idp.getEntityId(),
                String.valueOf(System.currentTimeMillis() + 86_400_000L), idp.getCertificatePem(), idp.getEntityId() + "/sso",
                idp.getEntityId() + "/sso", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");

        // This bare web context takes the loaded context as parent, so the servlets find the SP
        // beans there. It is refreshed before it is set as the root web context attribute.
        GenericWebApplicationContext web = new GenericWebApplicationContext();
        web.setParent(context);
        web.refresh();
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/appsvcs");
        handler.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, web);
        handler.addEventListener(new RequestContextListener());
        handler.addServlet(new ServletHolder("federationHandler", HttpRequestHandlerServlet.class), "/saml/sp/*");
        handler.addServlet(new ServletHolder("samlAssertionAcceptor", HttpRequestHandlerServlet.class), "/saml/SSO/*");
        // base is the embedded server's own address, which differs from SP_BASE, so the tests post
        // to base and never to SP_BASE directly.
        server = new TestWebapp(handler);
        base = server.base;
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
        if (context != null) {
            context.close();
        }
    }

    @Test
    public void spInitiatedSignInCreatesSessionOfFederatedUser() throws Exception {
        // The path carries org 94001, metadata name idp1 and alias defaultAlias. The SP answers
        // with an HTML form whose action is HTML-escaped, hence the unescape before comparing.
        HttpResponse<String> redirect = http.send(HttpRequest.newBuilder(URI.create(base + "/saml/sp/94001/idp1/alias/defaultAlias")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(idp.getEntityId() + "/sso", StringEscapeUtils.unescapeHtml(field(redirect.body(), "action")));

        HttpResponse<String> idpAnswer = post(idp.getEntityId() + "/sso", "SAMLRequest", field(redirect.body(), "SAMLRequest"));
        String acs = field(idpAnswer.body(), "action");
        assertEquals(SP_BASE + "/saml/SSO/alias/defaultAlias", acs);

        // The form's SP_BASE prefix is swapped for base so the post reaches the embedded server. A
        // 302 whose Location lacks f9-samlErrCode means the SP accepted the response, after which
        // the session is looked up by username.
        HttpResponse<String> accepted = post(acs.replace(SP_BASE, base), "SAMLResponse", field(idpAnswer.body(), "SAMLResponse"));
        assertEquals(302, accepted.statusCode());
        assertFalse(accepted.headers().firstValue("Location").orElse(""), accepted.headers().firstValue("Location").orElse("").contains("f9-samlErrCode"));
        Session session = context.getBean("securityService", ISecurityService.class).getSessionByUsername("agent@org94001");
        assertNotNull(session);
        assertEquals("sso.agent@localhost", session.getUser().getSamlFederationId());
    }

    @Test
    public void responseSignedWithKeyOutsideMetadataIsRefused() throws Exception {
        // A second provider under the same entity id signs with its own key, not the one whose
        // certificate is stored for idp1.
        LocalSamlIdentityProvider impostor = new LocalSamlIdentityProvider(idp.getEntityId(), "sso.agent@localhost");
        String response = impostor.createSignedResponse("sso.agent@localhost", SP_BASE + "/saml/metadata/alias/defaultAlias",
                SP_BASE + "/saml/SSO/alias/defaultAlias", null);
        // The response goes straight to the consumer with no prior redirect, so only its signature
        // decides the outcome.
        HttpResponse<String> refused = post(base + "/saml/SSO/alias/defaultAlias", "SAMLResponse", response);
        assertEquals(302, refused.statusCode());
        String location = refused.headers().firstValue("Location").orElse("");
        // A refusal is still a 302, with the error code as a query parameter of Location. Since
        // "%25" is the encoding of '%', its absence shows the error text was not percent-encoded
        // twice.
        assertTrue(location, location.contains("f9-samlErrCode=2020"));
        // the error text is encoded once
        assertFalse(location, location.contains("%25"));
    }

    @Test
    public void idpWhoseMetadataExpiredIsRefused() throws Exception {
        // Its metadata row "idp2" is valid until 60,000 ms before now, so it has already expired.
        // The row has no binding URLs because only the response path is exercised.
        LocalSamlIdentityProvider expired = new LocalSamlIdentityProvider("http://localhost:0/idp-expired", "sso.agent@localhost");
        TestDatabase.execute("INSERT INTO domain_sso_settings (domain_id, name, issuer_url, valid_until, x509_certificate, name_id_format)"
                + " VALUES (?, 'idp2', ?, ?, ?, 'urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified')", ORG, expired.getEntityId(),
                String.valueOf(System.currentTimeMillis() - 60_000L), expired.getCertificatePem());
        String response = expired.createSignedResponse("sso.agent@localhost", SP_BASE + "/saml/metadata/alias/defaultAlias",
                SP_BASE + "/saml/SSO/alias/defaultAlias", null);
        HttpResponse<String> refused = post(base + "/saml/SSO/alias/defaultAlias", "SAMLResponse", response);
        assertEquals(302, refused.statusCode());
        assertTrue(refused.headers().firstValue("Location").orElse(""), refused.headers().firstValue("Location").orElse("").contains("f9-samlErrCode"));
    }

    /**
     * Sends a single form field URL-encoded in UTF-8. This matters because the base64 SAML
     * messages contain '+', '/' and '=', which a form decoder would otherwise alter.
     */
    private static HttpResponse<String> post(String url, String name, String value) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8))).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** value of the form's action, or of the hidden input of that name */
    private static String field(String html, String name) {
        // For "action" the pattern takes the first action="..." attribute. For any other name it
        // needs name="X" value="..." in that order with one space between; for example,
        // name="SAMLRequest" value="abc" yields abc.
        Matcher m = Pattern.compile("action".equals(name) ? "action=\"([^\"]*)\"" : "name=\"" + name + "\" value=\"([^\"]*)\"").matcher(html);
        // A missing match fails the test with the whole page as the message, so field() never
        // returns null.
        assertTrue(html, m.find());
        return m.group(1);
    }
}
