/*
 * Exercises the security service against a real schema. The class setup wipes and re-seeds one
 * org, its farm route, a chat tenant and three users, then loads a lazy Spring context and takes
 * the service bean from it. Each test binds a mock HTTP request and response first, because logins
 * write cookies to the current response, and clears the thread's session and request afterwards.
 * Most tests log in with the ForceIn policy and then clear the session holder, so that later
 * lookups must find a session through the service by its token id.
 */
package com.syratec.core.security.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.core.security.ISecurityEventListener;
import com.syratec.core.security.ISecurityEventMessage;
import com.syratec.core.security.SecurityEventMessage;
import com.syratec.core.security.SecurityEventType;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.service.auth.data.AnonUser;
import com.syratec.core.security.service.auth.data.Auth;
import com.syratec.core.security.service.auth.data.PasswordCredentials;
import com.syratec.core.security.service.auth.data.Policy;
import com.syratec.core.security.service.auth.data.Token;
import com.syratec.core.security.util.SecurityUtil;
import com.syratec.svc.login.LogoutMode;
import com.syratec.test.TestDatabase;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Logins, anonymous sessions, logout and permission checks through the security service as the
 * Spring context joins it, on the MariaDB schema (rows of org 91001 are made here).
 */
public class SecurityServiceTest {

    private static final long ORG = 91001L;
    /**
     * Bit 15 of vcc_flags. Users 91011 and 91012 get it and can log in; 91013 gets 0 and is
     * refused in inactiveUserIsRefused.
     */
    private static final long ACTIVE_USER_FLAGS = 1L << 15;
    /**
     * Bit 22 of vcc_flags3, given only to the agent 91011. permissionIsGrantedOnlyToUserHoldingIt
     * relies on it to grant CAN_RUN_WEB_AGENT to the agent and not to the supervisor.
     */
    private static final long WEB_AGENT_FLAGS3 = 1L << 22;

    /**
     * Shared by all tests and closed once in tearDown; the permission test also reads the
     * permission evaluator bean from it.
     */
    private static ClassPathXmlApplicationContext context;
    private static ISecurityService securityService;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.loadSchema();
        // Clears rows left by an earlier run so the same fixed ids can be inserted again. Launch
        // tokens and roles go before users, and users before their domain.
        TestDatabase.execute("DELETE FROM user_launch_tokens WHERE domain_id = ?", ORG);
        TestDatabase.execute("DELETE FROM user_roles WHERE user_id IN (?, ?, ?)", 91011, 91012, 91013);
        TestDatabase.execute("DELETE FROM users WHERE domain_id = ?", ORG);
        TestDatabase.execute("DELETE FROM domains WHERE id = ?", ORG);
        TestDatabase.execute("DELETE FROM farm_routes WHERE farm_id = ?", 91);
        TestDatabase.execute("DELETE FROM tenants WHERE id = ?", 91501);
        TestDatabase.execute("DELETE FROM scc_tenants WHERE tenant_id = ?", 91501);
        // Farm 91 carries the route keys. The password-login test expects "api91" in the token
        // metadata, reached through the domain's farm_id below.
        TestDatabase.execute("INSERT INTO farm_routes (farm_id, api_route_key, ui_route_key, stream_route_key) VALUES (?, ?, ?, ?)",
                91, "api91", "ui91", "stream91");
        TestDatabase.execute("INSERT INTO domains (id, name, partition_id, company_id, farm_id) VALUES (?, ?, ?, ?, ?)", ORG, "org91001", 91001, 0, 91);
        // Tenant 91501, named "chat91501", points back at ORG. The anonymous-session test creates
        // an anonymous user by that name and expects the session's org to be ORG.
        TestDatabase.execute("INSERT INTO tenants (id, name, five9domainid, five9accountid) VALUES (?, ?, ?, ?)", 91501, "chat91501", ORG, 7);
        TestDatabase.execute("INSERT INTO scc_tenants (tenant_id) VALUES (?)", 91501);
        // Each password is "secret" followed by the user id, so the agent's is "secret91011". Only
        // the agent gets the web bit, and only the inactive user lacks the active bit.
        addUser(91011, "agent@org91001", ACTIVE_USER_FLAGS, WEB_AGENT_FLAGS3);
        addUser(91012, "supervisor@org91001", ACTIVE_USER_FLAGS, 0L);
        addUser(91013, "inactive@org91001", 0L, 0L);
        // Only the beans the security service needs (and what they inject) are made; the app
        // lifecycle's refresh listener is left out.
        context = FrameworkTestContext.loadLazy("security-test-context.xml");
        securityService = context.getBean("securityService", ISecurityService.class);
    }

    /**
     * Inserts one user of ORG with a hashed password of "secret" plus the id, fixed names, the
     * given flag words in vcc_flags and vcc_flags3 (the other two set to zero), and a single Agent
     * role. Because all three users share that role, the role alone cannot tell them apart in the
     * permission test.
     */
    private static void addUser(long id, String username, long vccFlags, long vccFlags3) throws Exception {
        TestDatabase.execute("INSERT INTO users (id, domain_id, username, password, first_name, last_name, vcc_flags, vcc_flags2, vcc_flags3,"
                + " vcc_flags4) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, ORG, username, TestDatabase.passwordHash("secret" + id),
                "Ann", "Doe", vccFlags, 0, vccFlags3, 0);
        TestDatabase.execute("INSERT INTO user_roles (user_id, name) VALUES (?, ?)", id, "Agent");
    }

    @AfterClass
    public static void tearDown() {
        // context is still null if setUp threw before loading it. Seeded rows stay in the database
        // and are removed by the next run's setUp.
        if (context != null) {
            context.close();
        }
    }

    @Before
    public void bindRequest() {
        // Logins answer an HTTP request: cookies go on its response, bound as the foundation filter does.
        MockHttpServletResponse response = new MockHttpServletResponse();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest(), response));
        // SecurityUtil is given the same response separately from the request attributes bound
        // above.
        SecurityUtil.setCurrentHttpServletResponse(response);
    }

    @After
    public void clearThread() {
        // Runs after every test, passing or not, so a session or request bound by one test cannot
        // carry into the next test on the same thread.
        SessionHolder.clearContext();
        RequestContextHolder.resetRequestAttributes();
    }

    /**
     * Password login with policy ForceIn; newLoginWithForceInEndsPreviousSession shows that it
     * ends any earlier session of the same user. A refused login surfaces as F9RuntimeException
     * with id 401.
     */
    private static Token login(String username, String password) {
        Auth auth = new Auth(new PasswordCredentials(username, password));
        auth.setPolicy(Policy.ForceIn);
        return securityService.createSession(auth);
    }

    @Test
    public void passwordLoginCreatesSessionAndWrongPasswordIsRefused() {
        Token token = login("agent@org91001", "secret91011");
        // Cleared so that getSession below must find the session by its token id.
        SessionHolder.clearContext();

        Session session = securityService.getSession(token.getTokenId());
        assertNotNull(session);
        assertEquals("agent@org91001", session.getUser().getUsername());
        assertEquals(ORG, token.getOrgId());
        assertEquals("api91", token.getMetadata().getAPIRouteKey());

        // A wrong password and a null password must both give id 401, so a missing password is not
        // reported as a different error.
        for (String password : new String[]{"wrong", null}) {
            try {
                login("agent@org91001", password);
                fail("a wrong or missing password must be refused");
            } catch (F9RuntimeException e) {
                assertEquals(401L, e.getId());
            }
        }
    }

    @Test
    public void inactiveUserIsRefused() {
        try {
            login("inactive@org91001", "secret91013");
            fail("an inactive user must be refused");
        } catch (F9RuntimeException e) {
            assertEquals(401L, e.getId());
        }
    }

    @Test
    public void newLoginWithForceInEndsPreviousSession() {
        Token first = login("agent@org91001", "secret91011");
        SessionHolder.clearContext();
        Token second = login("agent@org91001", "secret91011");
        SessionHolder.clearContext();

        // The second ForceIn login of the same user has ended the first token's session, while the
        // second stays valid.
        assertNull(securityService.getSession(first.getTokenId()));
        assertNotNull(securityService.getSession(second.getTokenId()));
    }

    @Test
    public void anonymousSessionGetsTokenFromGenerator() {
        Token token = securityService.createSession(new AnonUser("chat91501"), false);
        SessionHolder.clearContext();

        // The anonymous generator's default (legacy) makes UUID token ids.
        assertEquals(token.getTokenId(), UUID.fromString(token.getTokenId()).toString());
        Session session = securityService.getSession(token.getTokenId());
        // The org id comes from tenant chat91501, which setUp points at ORG.
        assertTrue(session.getUser().isAnnonymousUser());
        assertEquals(Long.valueOf(ORG), session.getUser().getOrgId());
    }

    @Test
    public void logoutEndsSessionAndTellsListeners() {
        Token token = login("supervisor@org91001", "secret91012");
        SessionHolder.clearContext();
        List<String> heard = new CopyOnWriteArrayList<>();
        // The listener reports itself synchronous with priority 0, and the list is checked as soon
        // as invalidateSession returns.
        securityService.addSecurityListener(new ISecurityEventListener() {
            public void onLogin(ISecurityEventMessage message) {
            }

            public void onBeforeLogout(ISecurityEventMessage message) {
                heard.add("before-logout " + message.getUsername());
            }

            public void onLogout(ISecurityEventMessage message) {
                heard.add("logout " + message.getUsername());
            }

            public void onLogoutFromAnotherDC(ISecurityEventMessage message) {
            }

            public int getPriority() {
                return 0;
            }

            public boolean isSynchronous() {
                return true;
            }
        });

        // The session object is kept from before logout so that reloadWebSession can be tried on
        // it afterwards.
        Session session = securityService.getSession(token.getTokenId());
        // invalidateSession is expected to return true for a live session ended with
        // LogoutMode.NORMAL and a null third argument.
        assertTrue(securityService.invalidateSession(token.getTokenId(), LogoutMode.NORMAL, null));

        assertNull(securityService.getSession(token.getTokenId()));
        // Order matters: the before-logout notice must precede the logout notice, each carrying
        // the session's username.
        assertEquals(List.of("before-logout supervisor@org91001", "logout supervisor@org91001"), heard);
        try {
            // Reloading the stale session object must throw, and the catch checks that the failed
            // reload did not put the session back.
            securityService.reloadWebSession(session);
            fail("a logged-out session must not come back through a reload");
        } catch (F9RuntimeException e) {
            assertNull(securityService.getSession(token.getTokenId()));
        }
    }

    @Test
    public void securityEventGetsTheSessionOfItsOwnToken() {
        Token agent = login("agent@org91001", "secret91011");
        SessionHolder.clearContext();
        Token supervisor = login("supervisor@org91001", "secret91012");
        // Binds the agent's session after the supervisor's login, so the event lookup below must
        // pick the session of the message's token rather than the one bound to the thread.
        SessionHolder.setSession(securityService.getSession(agent.getTokenId()));

        Session session = securityService.getSession(new SecurityEventMessage("supervisor@org91001", supervisor.getTokenId(),
                SecurityEventType.Logout, ORG));
        assertEquals("supervisor@org91001", session.getUser().getUsername());
    }

    @Test
    public void permissionIsGrantedOnlyToUserHoldingIt() {
        // Taken from the same context, so it sees the principals built by the service above.
        IPermissionEvaluator evaluator = context.getBean("permissionEvaluator", IPermissionEvaluator.class);
        UserPrincipal agent = securityService.getSession(login("agent@org91001", "secret91011").getTokenId()).getUser();
        SessionHolder.clearContext();
        UserPrincipal supervisor = securityService.getSession(login("supervisor@org91001", "secret91012").getTokenId()).getUser();

        // The target object is null, so only the principal and its authorities decide. Both users
        // hold the Agent role and differ only in the vcc_flags3 bit.
        assertTrue(evaluator.hasPermission(authentication(agent), null, "CAN_RUN_WEB_AGENT"));
        assertFalse(evaluator.hasPermission(authentication(supervisor), null, "CAN_RUN_WEB_AGENT"));
    }

    private static Authentication authentication(UserPrincipal user) {
        // Wraps the principal with its own authorities and no credentials, as a pre-authenticated
        // token.
        return new PreAuthenticatedAuthenticationToken(user, null, user.getAuthorities());
    }
}
