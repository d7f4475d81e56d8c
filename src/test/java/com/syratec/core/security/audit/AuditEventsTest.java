/*
 * Checks the audit trail of logins, failed logins, anonymous sessions and logouts by capturing
 * log4j2 output. Setup fixes the farm and data center system properties and writes the org, agent,
 * tenant and messaging cluster rows. It then adds a capturing appender to the root logger, and
 * only after that loads the security and web contexts, so the appender sees the audit logger being
 * built. Before each test a mock request and response are bound to the thread and the per-test
 * lists are emptied. Afterwards the thread's session and request are cleared.
 */
package com.syratec.core.security.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syratec.audit.event.logger.EventLoggerFactory;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.security.service.auth.data.AnonUser;
import com.syratec.core.security.service.auth.data.Auth;
import com.syratec.core.security.service.auth.data.PasswordCredentials;
import com.syratec.core.security.service.auth.data.Policy;
import com.syratec.core.security.service.auth.data.Token;
import com.syratec.core.security.util.SecurityUtil;
import com.syratec.svc.login.LogoutMode;
import com.syratec.test.TestDatabase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Audit events of logins and logouts, as the program joins them: the security service hands each
 * login attempt to the audit event logger (built from the farm's AUDIT messaging cluster; the audit
 * library's stand-in writes to the log4j2 logger "audit"), and the web area's AuditLogger hears the
 * login and logout events. This server runs as farm 97 in data center 97; org 97001, tenant 97501 and
 * the clusters 97001 (AUDIT) and 97002 (FDS) are made here.
 */
public class AuditEventsTest {

    /**
     * The org id used in the domain, user and tenant rows, and expected as orgId=97001 in the
     * audit lines.
     */
    private static final long ORG = 97001L;

    private static ClassPathXmlApplicationContext context;
    private static ISecurityService securityService;
    /**
     * Messages from the "audit" logger and from AuditLogger; emptied before each test.
     */
    private static final List<String> logged = new CopyOnWriteArrayList<>();
    /**
     * Every captured message, searched to show that a password text never reaches any log.
     */
    private static final List<String> everything = new CopyOnWriteArrayList<>();
    /**
     * Messages of EventLoggerFactory. These are not emptied before each test, because the logger
     * is built while the context loads, before any test runs.
     */
    private static final List<String> created = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void setUp() throws Exception {
        // These are set before the context loads, so beans that read farm.id and farm.dataCenterId
        // see 97. tearDown clears them.
        System.setProperty("farm.id", "97");
        System.setProperty("farm.dataCenterId", "97");
        TestDatabase.loadSchema();
        TestDatabase.execute("DELETE FROM user_roles WHERE user_id = ?", 97011);
        TestDatabase.execute("DELETE FROM users WHERE domain_id = ?", ORG);
        TestDatabase.execute("DELETE FROM domains WHERE id = ?", ORG);
        TestDatabase.execute("DELETE FROM tenants WHERE id = ?", 97501);
        TestDatabase.execute("DELETE FROM scc_tenants WHERE tenant_id = ?", 97501);
        // Every row this setup writes is deleted first, so reruns start from the same data.
        TestDatabase.execute("DELETE FROM messaging_clusters WHERE id IN (?, ?)", 97001, 97002);
        TestDatabase.execute("DELETE FROM cluster_members WHERE cluster_id IN (?, ?)", 97001, 97002);
        TestDatabase.execute("DELETE FROM cluster_properties WHERE cluster_id = ?", 97002);
        // The AUDIT cluster row names farm 97. The FDS cluster row has no farm, only data center
        // 97.
        TestDatabase.execute("INSERT INTO messaging_clusters (id, farm_id, data_center_id, type) VALUES (?, ?, ?, ?), (?, ?, ?, ?)",
                97001, 97, 97, "AUDIT", 97002, null, 97, "FDS");
        // There is one AUDIT broker and three FDS members. Only fds-a is both enabled and in data
        // center 97; fds-b is disabled and fds-c is in data center 1, and the first test expects
        // both of those to be left out.
        TestDatabase.execute("INSERT INTO cluster_members (cluster_id, data_center_id, host, port, state) VALUES (?, ?, ?, ?, ?),"
                + " (?, ?, ?, ?, ?), (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)", 97001, 97, "kafka97", 9092, "enabled",
                97002, 97, "fds-a", 9093, "enabled", 97002, 97, "fds-b", 9093, "disabled", 97002, 1, "fds-c", 9093, "enabled");
        TestDatabase.execute("INSERT INTO cluster_properties (cluster_id, subsystem, name, value) VALUES (?, ?, ?, ?)",
                97002, "COMMON", "schema.registry.url", "http://registry97");
        TestDatabase.execute("INSERT INTO domains (id, name, partition_id, company_id, farm_id) VALUES (?, ?, ?, ?, ?)", ORG, "org97001", 97001, 0, 97);
        // The super user id 97012 reappears in the login audit line as superUser=User[id=97012,
        // ...].
        TestDatabase.execute("INSERT INTO users (id, domain_id, username, password, first_name, last_name, super_user_id, vcc_flags,"
                + " vcc_flags2, vcc_flags3, vcc_flags4) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 97011, ORG, "auditor@org97001",
                TestDatabase.passwordHash("secret97011"), "Ann", "Doe", 97012, 1L << 15, 0, 0, 0);
        TestDatabase.execute("INSERT INTO user_roles (user_id, name) VALUES (?, ?)", 97011, "Agent");
        // The anonymous session test passes the tenant name chat97501. This row links it to ORG,
        // which the audit line reports as orgId=97001.
        TestDatabase.execute("INSERT INTO tenants (id, name, five9domainid, five9accountid) VALUES (?, ?, ?, ?)", 97501, "chat97501", ORG, 7);
        TestDatabase.execute("INSERT INTO scc_tenants (tenant_id) VALUES (?)", 97501);

        // Stores only the formatted message, so the assertions match on text. Every event goes to
        // everything; EventLoggerFactory output also goes to created, and audit or AuditLogger
        // output also goes to logged.
        AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                everything.add(event.getMessage().getFormattedMessage());
                if (event.getLoggerName().equals(EventLoggerFactory.class.getName())) {
                    created.add(event.getMessage().getFormattedMessage());
                }
                if (event.getLoggerName().equals("audit") || event.getLoggerName().equals(AuditLogger.class.getName())) {
                    logged.add(event.getMessage().getFormattedMessage());
                }
            }
        };
        capture.start();
        // updateLoggers applies the changed root logger configuration to the loggers that already
        // exist, so they reach the appender.
        LoggerContext logs = (LoggerContext) LogManager.getContext(false);
        logs.getConfiguration().getRootLogger().addAppender(capture, null, null);
        logs.updateLoggers();

        // The security area and the web area (where the AuditLogger listener is declared); only the
        // beans looked up below and what they inject are made.
        context = FrameworkTestContext.loadLazy("security-test-context.xml", "spring/web-context.xml");
        // Fetching the lazy securityService builds it and the beans it injects. That is when
        // created should receive its single entry.
        securityService = context.getBean("securityService", ISecurityService.class);
        // auditLogger is fetched only so that the lazy listener bean exists and hears the login
        // and logout events.
        context.getBean("auditLogger");
    }

    @AfterClass
    public static void tearDown() {
        if (context != null) {
            context.close();
        }
        System.clearProperty("farm.id");
        System.clearProperty("farm.dataCenterId");
    }

    @Before
    public void bindRequest() {
        // Each test gets a fresh mock request and response. The same response object is handed
        // both to the request context and to SecurityUtil.
        MockHttpServletResponse response = new MockHttpServletResponse();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest(), response));
        SecurityUtil.setCurrentHttpServletResponse(response);
        logged.clear();
        everything.clear();
    }

    @After
    public void clearThread() {
        // Clearing after each test keeps a session made in one test away from the next test on the
        // same thread.
        SessionHolder.clearContext();
        RequestContextHolder.resetRequestAttributes();
    }

    private static Token login(String password) {
        Auth auth = new Auth(new PasswordCredentials("auditor@org97001", password));
        auth.setPolicy(Policy.ForceIn);
        return securityService.createSession(auth);
    }

    /**
     * Filters logged by line prefix: audit library lines start with "dataCenterId=97 ", and
     * AuditLogger lines start with their handler name.
     */
    private static List<String> starting(String prefix) {
        return logged.stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void auditLoggerIsMadeFromFarmAuditClusterAndEnabledFdsMembersOfThisDataCenter() {
        // Exactly one creation message means the audit event logger was built once for the whole
        // context.
        assertEquals(1, created.size());
        assertTrue(created.get(0), created.get(0).contains("config={bootstrap.servers=kafka97:9092}"));
        // Cutting from fdsConfig= keeps the FDS checks from matching the AUDIT config text that
        // comes before it.
        String fds = created.get(0).substring(created.get(0).indexOf("fdsConfig="));
        assertTrue(fds, fds.contains("bootstrap.servers=fds-a:9093") && !fds.contains("fds-b") && !fds.contains("fds-c"));
        assertTrue(fds, fds.contains("schema.registry.url=http://registry97"));
    }

    @Test
    public void loginAndLogoutAreAuditedWithUserAndOrg() {
        Token token = login("secret97011");
        // The session is cleared from the thread before logout, so invalidateSession acts on the
        // token id passed to it.
        SessionHolder.clearContext();
        assertTrue(securityService.invalidateSession(token.getTokenId(), LogoutMode.NORMAL, null));

        List<String> attempts = starting("dataCenterId=97 ");
        assertEquals(1, attempts.size());
        assertTrue(attempts.get(0), attempts.get(0).contains("LOGIN_ATTEMPT orgId=97001 source=Source[userId=97011,"
                + " userName=auditor@org97001, application=FREEDOM,"));
        assertTrue(attempts.get(0), attempts.get(0).endsWith("superUser=User[id=97012, name=null] success=true failedLoginCount=0"));

        // Each AuditLogger line for this session ends with the user, token and domain. Counting
        // exact endings checks that each of the three phases is logged once.
        String user = " username: auditor@org97001 tokenId: " + token.getTokenId() + " domainId: 97001";
        assertEquals(1, starting("onLogin: ").stream().filter(line -> line.endsWith(user)).count());
        assertEquals(1, starting("onBeforeLogout: ").stream().filter(line -> line.endsWith(user)).count());
        assertEquals(1, starting("onLogout: ").stream().filter(line -> line.endsWith(user)).count());
    }

    @Test
    public void wrongPasswordIsAuditedAsFailedAttemptWithItsCountAndNotLogged() throws Exception {
        // The count is reset so the failed attempt reports failedLoginCount=1 whatever earlier
        // runs left.
        TestDatabase.execute("UPDATE users SET failed_login_count = ? WHERE id = ?", 0, 97011);
        try {
            login("wrong97011");
            fail("a wrong password must be refused");
        } catch (F9RuntimeException e) {
            assertEquals(401L, e.getId());
        }

        List<String> attempts = starting("dataCenterId=97 ");
        assertEquals(logged.toString(), 1, attempts.size());
        assertTrue(attempts.get(0), attempts.get(0).contains("LOGIN_ATTEMPT orgId=97001 source=Source[userId=97011,"));
        assertTrue(attempts.get(0), attempts.get(0).endsWith("success=false failedLoginCount=1"));
        assertTrue(starting("onLogin: ").isEmpty());
        // Searches all captured output, not just the audit lines, for the wrong password text.
        assertTrue(everything.stream().noneMatch(line -> line.contains("wrong97011")));
    }

    @Test
    public void anonymousSessionIsAuditedWithItsOrgAndToken() {
        Token token = securityService.createSession(new AnonUser("chat97501"), false);

        List<String> events = starting("dataCenterId=97 ");
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).endsWith(" ANONYMOUS_SESSION_CREATION orgId=97001 tokenId=" + token.getTokenId() + " ip=127.0.0.1"));
    }
}
