/*
 * Loads a lazy test context and creates the event bridge bean, then publishes one JSON message
 * holding two update events to the freedom.SATMgmtExchange exchange on the local broker.
 * RecordingConfigurationListener puts each event it is given into a static queue, and the test
 * reads from that queue what arrived.
 */
package com.syratec.svc.base.mgmt.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.syratec.core.lifecycle.FrameworkTestContext;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * A management event published on the management exchange reaches the configuration
 * listeners with its changed fields.
 */
public class FreedomSATEventBridgeTest {

    private static ClassPathXmlApplicationContext context;
    /**
     * Static because listener instances are not created by the test and hold no reference to it.
     */
    static final BlockingQueue<Event> events = new LinkedBlockingQueue<>();

    public static class RecordingConfigurationListener implements IConfigurationListener {
        @Override
        public void onConfigurationChanged(Event event) {
            events.add(event);
        }
    }

    @BeforeClass
    public static void startContext() {
        context = FrameworkTestContext.loadLazy("mgmt-events-test-context.xml");
        // The context is lazy, so asking for the bridge is what creates it before the message is
        // sent.
        context.getBean("freedomSATEventBridge");
    }

    @AfterClass
    public static void stopContext() {
        context.close();
    }

    @Test
    public void configurationEventReachesTheListeners() throws Exception {
        String json = "{\"events\":[{\"action\":\"update\",\"resource\":\"user\",\"resourceId\":\"3701\","
                + "\"updateFields\":[{\"fieldName\":\"state\",\"oldValue\":\"off\",\"newValue\":\"on\"}]},"
                + "{\"action\":\"update\",\"resource\":\"user\"}]}";
        // A default ConnectionFactory connects to the broker on localhost with default settings.
        try (Connection connection = new ConnectionFactory().newConnection(); Channel channel = connection.createChannel()) {
            channel.basicPublish("freedom.SATMgmtExchange", "", null, json.getBytes(StandardCharsets.UTF_8));
        }

        // Waits up to 15 seconds for the first event, allowing time for the bridge to take the
        // message from the broker.
        Event event = events.poll(15, TimeUnit.SECONDS);
        assertNotNull("no event reached the listener", event);
        assertEquals("3701", event.getResourceId());
        // getField returns an Optional, and get throws if the state field is missing.
        assertEquals("on", event.getField(FieldName.STATE).get().getNewValue());
        // the second event has no resource id, so no header: it is skipped
        assertEquals(null, events.poll(2, TimeUnit.SECONDS));
    }
}
