package com.syratec.core.security.service.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syratec.core.agentstate.AgentStateService;
import com.syratec.test.TestDatabase;
import com.syratec.test.TestWebapp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In the started webapp: a login's security event goes through the replicator's message-queue client
 * and the broker's fanout exchange to the session listeners of the node, among them the agent state
 * service, which loads its method allow-list at login.
 */
public class SessionEventsReplicationTest {

    private static TestWebapp webapp;

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.execute("DELETE FROM vcc_config WHERE property_name = 'AgentStateService'");
        TestDatabase.execute("INSERT INTO vcc_config (property_name, property_value) VALUES ('AgentStateService', ?)", "updateLoginState");
        TestDatabase.execute("REPLACE INTO domains (id, name, farm_id, data_center_id) VALUES (3601, 'replication-test', 1, 1)");
        TestDatabase.replaceAgent(3601, 3601, "agent36");
        webapp = TestWebapp.start();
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
}
