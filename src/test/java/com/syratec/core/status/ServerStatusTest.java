/*
 * Loads the web test context once, initializes the status client bean and reports the app as
 * started, then checks the status probe two ways. The first test flips the VCC message-bus flag on
 * the status service bean and reads the answer of the REST bean, which reaches that service
 * through its client. The second starts a web app, logs a user in, and reads the channel statuses
 * over HTTP with that user's bearer token, taking the URL and HTTP client from ClientContext.
 */
package com.syratec.core.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.core.lifecycle.ILifeCycleManager;
import com.syratec.core.status.data.ChannelStatuses;
import com.syratec.core.status.interfaces.IServerStatusService;
import com.syratec.core.status.rs.client.ServerStatusServiceHttpClient;
import com.syratec.svc.base.context.ClientContext;
import com.syratec.svc.base.interfaces.IBeanInitProcessor;
import com.syratec.test.TestDatabase;
import com.syratec.test.TestWebapp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The load balancer's status probe (the REST class behind /server/status, through its client to the
 * status service) answers "1" while the app is started and Aerospike and the VCC message bus are connected,
 * and "0" when one of them is down.
 */
public class ServerStatusTest {

    private static XmlWebApplicationContext context;

    @BeforeClass
    public static void start() {
        // Client initialization and appStarted must follow the load, because a "1" also needs a
        // started app; without appStarted the first assertion could not pass.
        context = FrameworkTestContext.load();
        ((IBeanInitProcessor) context.getBean("serverStatusServiceClientImpl")).initialize();
        ((ILifeCycleManager) context.getBean("lifeCycleManager")).appStarted(System.currentTimeMillis());
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void statusFollowsTheConnectionFlags() {
        IServerStatusService rest = (IServerStatusService) context.getBean("serverStatusServiceRestExtImpl");
        // These are two beans: flags are set on the service bean and read back through the REST
        // bean.
        IServerStatusService status = (IServerStatusService) context.getBean("serverStatusServiceImpl");

        status.setVCCRabbitMQConnected(true);
        assertEquals("1", rest.getStatus());

        // Going from true to false on the same beans shows that the answer follows the current
        // flag and is not kept from an earlier call.
        status.setVCCRabbitMQConnected(false);
        assertEquals("0", rest.getStatus());
    }

    @Test
    public void theStatusClientReadsTheChannelStatusesOfTheWebapp() throws Exception {
        // These are set before TestWebapp.start so the web app sees them at startup; nothing
        // clears them, so they stay set for the rest of the JVM.
        System.setProperty("sso.standin.jwks.port", "0");
        System.setProperty("sso.standin.idp.entityId", "http://localhost:0/idp");
        TestWebapp webapp = TestWebapp.start();
        try {
            // REPLACE rather than INSERT lets reruns against the same database reuse row 9116,
            // which the agent row and the login below rely on.
            TestDatabase.execute("REPLACE INTO domains (id, name, farm_id, data_center_id) VALUES (?, ?, 1, 1)", 9116, "status-test");
            TestDatabase.replaceAgent(9116, 9116, "status.user");
            String token = webapp.login("status.user", "secret");

            ClientContext.getClientContext().setUrl(webapp.base + "/rs/svc");
            ClientContext.getClientContext().setClient(HttpClientBuilder.create()
                    .setDefaultHeaders(Collections.singletonList(new BasicHeader("Authorization", "Bearer " + token))).build());
            // The client is made with no arguments, so it takes the URL and the HTTP client set
            // just above on ClientContext, which carries the bearer header.
            ChannelStatuses statuses = new ServerStatusServiceHttpClient().getChannelStatuses();
            // A channel sits in one of the two lists, so merging them checks only that
            // INSTANT_MESSAGING is reported at all, whatever its state; the list is the failure
            // message.
            List<String> listed = new ArrayList<>(statuses.getAvailableChannelsCollection());
            listed.addAll(statuses.getUnavailableChannelsCollection());
            assertTrue(listed.toString(), listed.contains("INSTANT_MESSAGING"));
        } finally {
            // Cleared before the web app stops, so later tests do not use its URL or token.
            ClientContext.clearContext();
            webapp.stop();
        }
    }
}
