package com.syratec.core.security.service.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syratec.core.agentstate.AgentStateService;
import com.syratec.core.lifecycle.ISessionListener;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.svc.login.LogoutMode;
import com.syratec.test.TestDatabase;
import com.syratec.test.TestWebapp;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * In the started webapp: a login's security event goes through the replicator's message-queue client
 * and the broker's fanout exchange to the session listeners of the node, among them the agent state
 * service, which loads its method allow-list at login, and a listener of this test, which records logouts.
 */
public class SessionEventsReplicationTest {

    private static TestWebapp webapp;
    private static final List<String> heard = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.execute("DELETE FROM vcc_config WHERE property_name = 'AgentStateService'");
        TestDatabase.execute("INSERT INTO vcc_config (property_name, property_value) VALUES ('AgentStateService', ?)", "updateLoginState");
        TestDatabase.execute("REPLACE INTO domains (id, name, farm_id, data_center_id) VALUES (3601, 'replication-test', 1, 1)");
        TestDatabase.replaceAgent(3601, 3601, "agent36");
        TestDatabase.replaceAgent(3602, 3601, "agent36b");
        webapp = TestWebapp.start();
        // before the first event, when the lifecycle manager looks its listeners up
        ((ConfigurableApplicationContext) webapp.spring()).getBeanFactory().registerSingleton("logoutRecorder", new ISessionListener() {
            public void onLogin(long timestamp, String username, String tokenId) {
            }

            public void onBeforeLogout(long timestamp, String username, String tokenId) {
                heard.add("onBeforeLogout " + username);
            }

            public void onLogout(long timestamp, String username, String tokenId) {
                heard.add("onLogout " + username);
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        webapp.stop();
    }

    @Test
    public void loginReachesTheAgentStateServiceOfTheNode() throws Exception {
        AgentStateService agentState = (AgentStateService) webapp.spring().getBean("agentStateService");
        assertTrue(agentState.exceptionOnMethod("updateLoginState"));

        webapp.login("agent36", "secret");
        for (int i = 0; i < 150 && agentState.exceptionOnMethod("updateLoginState"); i++) {
            Thread.sleep(100);
        }
        assertFalse("the allow-list was not loaded at login", agentState.exceptionOnMethod("updateLoginState"));
    }

    @Test
    public void logoutByTokenWithNoSessionBoundReachesTheListeners() throws Exception {
        String token = webapp.login("agent36b", "secret");
        // as the HTTP session's timeout does, on a thread with no session
        assertTrue(webapp.spring().getBean("securityService", ISecurityService.class).invalidateSession(token, LogoutMode.INTERNAL, "timeout"));
        for (int i = 0; i < 150 && heard.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList("onBeforeLogout agent36b", "onLogout agent36b"), heard);
    }
}
