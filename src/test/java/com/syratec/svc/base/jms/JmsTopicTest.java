package com.syratec.svc.base.jms;

import static org.junit.Assert.assertEquals;

import com.syratec.crypto.util.AsymmetricCryptor;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.Test;

/**
 * A message published through JMSPublisher on a topic reaches a JMSListener subscribed to
 * it; both get their connection factory from the JMS host over JMX (stand-in broker), with the
 * configured password decrypted by the dev master key.
 */
public class JmsTopicTest {

    private static class Collector extends JMSListener {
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

        @Override
        public void onException(JMSException exception) {
        }

        @Override
        public void handleError(Throwable t) {
        }
    }

    /** Encrypts with the public half of the dev master key, as the configuration holds passwords. */
    private static String encrypt(String plain) throws Exception {
        byte[] pem;
        try (InputStream in = JmsTopicTest.class.getClassLoader().getResourceAsStream("master-keys/master-key-dev.pem")) {
            pem = in.readAllBytes();
        }
        String base64 = new String(pem, StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
        Cipher cipher = Cipher.getInstance(AsymmetricCryptor.TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, rsa.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static JMSListenerConfiguration configuration(String topic) throws Exception {
        JMSListenerConfiguration configuration = new JMSListenerConfiguration();
        configuration.setDestinationName(topic);
        configuration.setUsername("guest");
        configuration.setPassword(encrypt("guest"));
        configuration.setReceiveTimeout(200);
        return configuration;
    }

    @Test
    public void publishedMessageReachesSubscriber() throws Exception {
        Collector listener = new Collector("jms-host", "orgEvents");
        listener.setConfiguration(configuration("orgEvents"));
        JMSPublisher publisher = new JMSPublisher("jms-host");
        publisher.setConfiguration(configuration("orgEvents"));
        listener.start();
        publisher.start();
        try {
            for (int i = 0; i < 50 && listener.received.isEmpty(); i++) {
                publisher.getJmsTemplate().convertAndSend("farm updated");
                Thread.sleep(100);
            }
            assertEquals("farm updated", listener.received.poll(5, TimeUnit.SECONDS));
        } finally {
            publisher.shutdown();
            listener.shutdown();
        }
    }
}
