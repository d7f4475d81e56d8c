/*
 * Stores domain 38 on farm 380, gives farm 380 a broker at localhost:5672, then loads a lazy
 * messaging context. The test binds its own queue on that broker and signs in a user of domain 38
 * through SessionHolder. It then publishes a personal event with crossFarmPublisher and polls the
 * queue until the Kryo-serialized event arrives.
 */
package com.syratec.svc.base.rabbitmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.svc.base.context.EventContext;
import com.syratec.svc.base.serialize.KryoSerializer;
import com.syratec.test.TestDatabase;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * An event for a user of another farm goes to the brokers stored for that user's farm.
 */
public class CrossFarmPublisherTest {

    private static ClassPathXmlApplicationContext context;

    @BeforeClass
    public static void startContext() throws Exception {
        // REPLACE keeps reruns from failing on existing rows; the context is loaded only after
        // both rows exist.
        TestDatabase.execute("REPLACE INTO domains (id, name, farm_id) VALUES (?, ?, ?)", 38, "domain38", 380);
        TestDatabase.execute("REPLACE INTO farm_rabbitmq_hosts (farm_id, host, port) VALUES (?, ?, ?)", 380, "localhost", 5672);
        context = FrameworkTestContext.loadLazy("messaging-test-context.xml");
    }

    @AfterClass
    public static void stopContext() {
        SessionHolder.clearContext();
        context.close();
    }

    @Test
    public void eventGoesToTheBrokerOfTheUsersFarm() throws Exception {
        ConnectionFactory broker = new ConnectionFactory();
        try (com.rabbitmq.client.Connection connection = broker.newConnection(); Channel channel = connection.createChannel()) {
            // Declaring the exchange lets the binding exist even before the publisher declares it;
            // the no-argument queueDeclare makes a server-named queue exclusive to this
            // connection.
            channel.exchangeDeclare("F9EventExchange_Direct", "direct");
            String queue = channel.queueDeclare().getQueue();
            // The routing key names domain 38, the 3801 given to the session below and the AGENT
            // role of the event.
            channel.queueBind(queue, "F9EventExchange_Direct", "EVENTS.38.3801.AGENT");

            Session session = TestSessions.session("token-38", "agent38", 38L, "3801");
            SessionHolder.setSession(session);
            EventContext event = EventContext.createPersonal("1030", "settings", "AGENT", session.getUser());
            ((CrossFarmPublisher) context.getBean("crossFarmPublisher")).publish(event, "payload-38");

            GetResponse response = null;
            // Polls with auto-ack every 100 ms for up to about five seconds, since delivery is not
            // immediate.
            for (int i = 0; i < 50 && response == null; i++) {
                response = channel.basicGet(queue, true);
                Thread.sleep(100);
            }
            assertNotNull("nothing reached the farm's broker", response);
            // The body is an Object array: the event first, then the payload.
            Object[] sent = (Object[]) ((KryoSerializer) context.getBean("kryoSerializer")).deserialize(response.getBody());
            assertEquals("1030", ((EventContext) sent[0]).getEventId());
            assertEquals("payload-38", sent[1]);
        }
    }
}
