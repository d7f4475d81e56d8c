/*
 * Runs a JMSListener subclass and a JMSPublisher against the host named jms-host on topic
 * orgEvents. Both are configured with user guest and a password encrypted by a test master key.
 * The key file path goes into a system property before any configuration is built. The listener
 * collects message texts in a queue, and the publisher keeps sending until something arrives.
 */
package com.syratec.svc.base.jms;

import static org.junit.Assert.assertEquals;

import com.syratec.test.TestMasterKey;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A message published through JMSPublisher on a topic reaches a JMSListener subscribed to
 * it; both get their connection factory from the JMS host over JMX (stand-in broker), with the
 * configured password decrypted by the master key.
 */
public class JmsTopicTest {

    private static class Collector extends JMSListener {
        /**
         * Capacity is 10; add throws IllegalStateException if a message arrives while the queue is
         * full.
         */
        final BlockingQueue<String> received = new ArrayBlockingQueue<>(10);

        Collector(String host, String topic) {
            super(host, topic);
        }

        @Override
        public void onMessage(Message message) {
            try {
                received.add(((TextMessage) message).getText());
            } catch (JMSException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Errors are dropped here, so a failed connection shows only as the poll timing out.
         */
        @Override
        public void onException(JMSException exception) {
        }

        @Override
        public void handleError(Throwable t) {
        }
    }

    private static TestMasterKey key;

    /** A master key of this test, named by the JMS key setting the program reads. */
    @BeforeClass
    public static void makeKey() throws Exception {
        key = new TestMasterKey();
        System.setProperty("freedom.crypto.jms.master-key", key.file);
    }

    private static JMSListenerConfiguration configuration(String topic) throws Exception {
        JMSListenerConfiguration configuration = new JMSListenerConfiguration();
        configuration.setDestinationName(topic);
        configuration.setUsername("guest");
        // The password is stored encrypted with the test key, so the program must decrypt it with
        // the key named in the property set in makeKey.
        configuration.setPassword(key.encrypt("guest"));
        configuration.setReceiveTimeout(200);
        return configuration;
    }

    @Test
    public void publishedMessageReachesSubscriber() throws Exception {
        Collector listener = new Collector("jms-host", "orgEvents");
        listener.setConfiguration(configuration("orgEvents"));
        JMSPublisher publisher = new JMSPublisher("jms-host");
        publisher.setConfiguration(configuration("orgEvents"));
        // The listener starts first, since messages sent to a topic before its subscription is in
        // place are not delivered to it.
        listener.start();
        publisher.start();
        try {
            // Sends again every 100 ms, up to 50 times, until the listener has something, since
            // the subscription may not be ready when the first message goes out.
            for (int i = 0; i < 50 && listener.received.isEmpty(); i++) {
                publisher.getJmsTemplate().convertAndSend("farm updated");
                Thread.sleep(100);
            }
            // Extra copies may arrive; only the first is checked.
            assertEquals("farm updated", listener.received.poll(5, TimeUnit.SECONDS));
        } finally {
            publisher.shutdown();
            listener.shutdown();
        }
    }
}
