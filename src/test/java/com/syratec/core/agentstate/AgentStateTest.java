/*
 * Drives the agent state service through a login. onLogin runs for a token, then a session for
 * that token is set on SessionHolder, and the login step is read and moved through the values kept
 * in the loginStateStore data store. A second test stores assignment metadata under a
 * role-prefixed token key and reads it back through the assignment manager. It then sets a
 * migration state for org 4602 and checks which of two users the migration state manager keeps on
 * the primary.
 */
package com.syratec.core.agentstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.data.IDataStore;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.security.service.auth.data.Metadata;
import com.syratec.svc.base.rabbitmq.TestSessions;
import com.syratec.svc.common.UserRole;
import com.syratec.svc.migration.DomainMigrationStateManager;
import com.syratec.test.TestDatabase;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * An agent's login step kept per session token, the method allow-list loaded from MariaDB at
 * login, and the user's assignment metadata read from its data store.
 */
public class AgentStateTest {

    private static XmlWebApplicationContext context;

    @BeforeClass
    public static void load() throws Exception {
        // The row is replaced before FrameworkTestContext.load(), so the table holds exactly this
        // value by the time the service reads it.
        TestDatabase.execute("DELETE FROM vcc_config WHERE property_name = ?", "AgentStateService");
        // The value names getLoginState and updateLoginState. The test expects exceptionOnMethod
        // to be false for updateLoginState and true for dial, which is not listed.
        TestDatabase.execute("INSERT INTO vcc_config (property_name, property_value) VALUES (?, ?)", "AgentStateService", "getLoginState,,updateLoginState");
        context = FrameworkTestContext.load();
    }

    @After
    public void clearSession() {
        // SessionHolder keeps whatever session a test sets, so it is cleared after each test to
        // stop the agent46 session from carrying into the next one.
        SessionHolder.clearContext();
    }

    @AfterClass
    public static void close() {
        context.close();
    }

    @Test
    public void loginStepsAndAllowListOfAnAgentSession() {
        AgentStateService agentState = (AgentStateService) context.getBean("agentStateService");
        agentState.onLogin(System.currentTimeMillis(), "agent46", "token-46");
        assertFalse(agentState.exceptionOnMethod("updateLoginState"));
        assertTrue(agentState.exceptionOnMethod("dial"));

        // The session must be set on SessionHolder before getLoginState(), which takes no argument
        // and so works from the current session.
        Session session = TestSessions.session("token-46", "agent46", 4601L, "46011");
        session.getUser().setVcc(true);
        SessionHolder.setSession(session);
        // No step has been stored for token-46 yet, so the service reports SELECT_STATION.
        assertEquals(LoginState.SELECT_STATION, agentState.getLoginState());
        assertTrue(agentState.updateLoginState(LoginState.SELECT_SKILLS));
        // Setting the step the session already has returns false, so the result tells whether the
        // step changed.
        assertFalse(agentState.updateLoginState(LoginState.SELECT_SKILLS));
        // The overload that takes the user reads the same stored step as the no-argument call.
        assertEquals(LoginState.SELECT_SKILLS, agentState.getLoginState(session.getUser()));
        // back to station selection: the stored step is dropped
        assertTrue(agentState.updateLoginState(LoginState.SELECT_STATION));
        // The store is keyed by the bare session token.
        assertNull(((IDataStore) context.getBean("loginStateStore")).get("token-46"));
    }

    @Test
    public void assignedAgentStaysOnPrimaryDuringMaintenance() {
        IDataStore assignments = (IDataStore) context.getBean("userAssignmentStore");
        Metadata metadata = new Metadata();
        metadata.setFarmId(1L);
        // The lookup takes two hops: the role's vccRoleName(), a dot and the token map to an
        // assignment id, and that id maps to the Metadata.
        assignments.put(UserRole.AGENT.vccRoleName() + ".token-46b", "assignment-4602");
        assignments.put("assignment-4602", metadata);
        IUserAssigmentManager manager = (IUserAssigmentManager) context.getBean("userAssigmentManager");
        assertEquals(Long.valueOf(1L), manager.getAssigmentMetadata(UserRole.AGENT, "token-46b").getFarmId());
        // Under SUPERVISOR the same token builds a different first key, which has no entry, so no
        // metadata is found.
        assertNull(manager.getAssigmentMetadata(UserRole.SUPERVISOR, "token-46b"));

        DomainMigrationStateManager states = (DomainMigrationStateManager) context.getBean("domainMigrationStateManager");
        // After org 4602 is given state 70, token-46b, the only token with a stored assignment, is
        // expected on the primary and token-46c is not.
        states.updateDomainState(4602L, 70, (ISecurityService) context.getBean("securityService"));
        assertTrue(states.isUserOnPrimary(TestSessions.session("token-46b", "agent46b", 4602L, "46021")));
        assertFalse(states.isUserOnPrimary(TestSessions.session("token-46c", "agent46c", 4602L, "46022")));
    }
}
