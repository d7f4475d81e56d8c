package com.syratec.core.security.service.web;

import static org.junit.Assert.assertEquals;

import com.syratec.core.app.SessionHolder;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.core.lifecycle.ISessionListener;
import com.syratec.core.security.SecurityEventMessage;
import com.syratec.core.security.SecurityEventType;
import com.syratec.core.security.service.web.interfaces.ISessionEventsReplicator;
import com.syratec.svc.base.interfaces.IBeanInitProcessor;
import com.syratec.svc.base.rabbitmq.TestSessions;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * A security event sent through the replicator's message-queue client reaches, over the
 * broker's fanout exchange, the session listeners of this node.
 */
public class SessionEventsReplicationTest {

    private static ClassPathXmlApplicationContext context;
    static final BlockingQueue<String> logins = new LinkedBlockingQueue<>();

    public static class RecordingSessionListener implements ISessionListener {
        @Override
        public void onLogin(long timestamp, String username, String tokenId) {
            logins.add(username + "/" + tokenId);
        }

        @Override
        public void onBeforeLogout(long timestamp, String username, String tokenId) {
        }

        @Override
        public void onLogout(long timestamp, String username, String tokenId) {
        }
    }

    @BeforeClass
    public static void startContext() {
        context = FrameworkTestContext.loadLazy("replication-test-context.xml");
    }

    @AfterClass
    public static void stopContext() {
        SessionHolder.clearContext();
        context.close();
    }

    @Test
    public void loginEventReachesTheSessionListenersOfTheNode() throws Exception {
        SessionHolder.setSession(TestSessions.session("token-36", "agent36", 36L, "3601"));
        // as on context refresh: the generic client finds the local replicator
        ((IBeanInitProcessor) context.getBean("sessionEventsReplicatorClientImpl")).initialize();
        context.getBean("sessionEventsReplicatorListener");

        ((ISessionEventsReplicator) context.getBean("sessionEventsReplicatorMQClientImpl"))
                .onSecurityEvent(new SecurityEventMessage("agent36", "token-36", SecurityEventType.Login, 36L));

        assertEquals("agent36/token-36", logins.poll(15, TimeUnit.SECONDS));
    }
}
