/*
 * Opens JMX connections to a remote host and calls operations on one JMS provider MBean to get a
 * topic connection factory, a single topic or the active topics. connectToJMXServer chooses the
 * transport from system properties read once at class load: either the remoting URL transport or
 * the client API, whose new connection is probed and replaced by an old-transport one when the
 * host refuses it. The lookup methods open a connector per call and close it with
 * try-with-resources before returning. The factory is wrapped with the username and a password
 * decrypted with a key file named by system properties.
 */
package com.syratec.svc.base.util;

import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.lifecycle.AppUtil;
import com.syratec.crypto.DecryptionException;
import com.syratec.crypto.util.AsymmetricCryptor;
import com.syratec.jmx.remoting.http.client.JmxClientAPI;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jms.connection.UserCredentialsConnectionFactoryAdapter;

public class MBeanUtils {

    private MBeanUtils() {
    }

    private static final Logger LOG = LogManager.getLogger(MBeanUtils.class.getName());

    /**
     * Integer.getInteger reads the system property, giving 9999 when it is unset or not a number.
     */
    private static final int MANAGEMENT_NATIVE_PORT = Integer.getInteger("jboss.management.native.port", 9999);
    private final static int RESPONSE_TIMEOUT_SECS = 60;
    private final static int CONNECTION_TIMEOUT_SECS = 10;

    /**
     * Initialized by calling the private method below, so it holds the same object name string
     * passed to every invoke.
     */
    public static final String JMS_PROVIDER_SERVICE_NAME = getJmsProviderServiceName();

    private static final boolean JMX_USE_OLD_TRANSPORT = Boolean.getBoolean("vcc.jmx.client.useOldTransport");

    private static final boolean JMX_USE_INSECURE_TRANSPORT = Boolean.getBoolean("vcc.jmx.client.useInsecureTransport");

    /**
     * Unlike the Boolean.getBoolean flags around it, this one defaults to true; it turns false
     * only when the property is set to something other than "true", ignoring case.
     */
    private static final boolean JMX_CHECK_SERVER_CERTS = Boolean.parseBoolean(System.getProperty("vcc.jmx.client.checkServerCertificate", "true"));

    private static final boolean JMX_DISABLE_FALLBACK = Boolean.getBoolean("vcc.jmx.client.disableFallbackToOldTransport");

    private static final int JMX_DEFAULT_CONNECT_TIMEOUT = Integer.getInteger("vcc.jmx.client.defaultConnectTimeoutMs", 10000);

    private static final int JMX_DEFAULT_TIMEOUT = Integer.getInteger("vcc.jmx.client.defaultTimeoutMs", 3600000);

    public static JMXServiceURL serviceURL(String hostName) throws MalformedURLException {
        return new JMXServiceURL("service:jmx:remoting-jmx://" + hostName + ":" + MANAGEMENT_NATIVE_PORT);
    }

    private static JMXConnector connectToJMXServerWithOldTransport(String remoteHost, int responseTimeoutSecs) throws IOException {
        JMXServiceURL url = serviceURL(remoteHost);
        Map<String, Object> env = new HashMap<>();
        // Both timeouts go into the environment in seconds, the response timeout from the caller
        // and the connection timeout fixed at 10.
        env.put("org.jboss.remoting-jmx.timeout", responseTimeoutSecs);
        env.put("org.jboss.remoting-jmx.timeout.connection", CONNECTION_TIMEOUT_SECS);

        return JMXConnectorFactory.connect(url, env);
    }

    private static JMXConnector connectToJMXServer(String remoteHost, int respTimeoutSecs) throws IOException {
        if (JMX_USE_OLD_TRANSPORT) {
            return connectToJMXServerWithOldTransport(remoteHost, respTimeoutSecs);
        }
        // Seconds become milliseconds: 60 gives 60000, and a zero or negative value uses the
        // configured default, 3600000 unless overridden; the read timeout below is twice this,
        // 120000 for 60 seconds.
        long timeoutMs = respTimeoutSecs > 0 ? respTimeoutSecs * 1000L : JMX_DEFAULT_TIMEOUT;
        Map<String, Object> env = new HashMap<>();
        // A negative configured connect timeout is clamped to 0; the value is boxed as a Long
        // either way.
        env.put("connectTimeout", JMX_DEFAULT_CONNECT_TIMEOUT < 0 ? 0L : (long) JMX_DEFAULT_CONNECT_TIMEOUT);
        env.put("timeout", timeoutMs);
        env.put("readTimeout", timeoutMs * 2);
        // Certificate and host name checks are relaxed only when the property above turns checking
        // off.
        if (!JMX_CHECK_SERVER_CERTS) {
            env.put("trustAllCertificates", Boolean.TRUE);
            env.put("trustAllHostnames", Boolean.TRUE);
        }
        // The second argument asks for the secure transport unless the insecure property is set.
        JMXConnector jmxConn = JmxClientAPI.instance().connect(remoteHost, !JMX_USE_INSECURE_TRANSPORT, env);
        if (!JMX_DISABLE_FALLBACK) {
            // Probe the new transport; fall back to the old one if the connection is refused
            try {
                // getMBeanCount forces a round trip, so a refused connection surfaces here rather
                // than in the caller's first call.
                jmxConn.getMBeanServerConnection().getMBeanCount();
            } catch (ConnectException e) {
                // Only a ConnectException whose cause is itself a ConnectException with a message
                // starting "Connection refused" triggers the fallback; any other ConnectException
                // is swallowed and the probed connector is returned.
                if (e.getCause() instanceof ConnectException && e.getCause().getMessage() != null && e.getCause().getMessage().startsWith("Connection refused")) {
                    jmxConn.close();
                    LOG.trace("[{}, {}]: got 'connection refused' on the new JMX, fallback to the old transport", remoteHost, respTimeoutSecs);
                    return connectToJMXServerWithOldTransport(remoteHost, respTimeoutSecs);
                }
            } catch (IOException e) {
                // Other I/O failures close the connector, keep any close failure as a suppressed
                // exception, and rethrow the original.
                try {
                    jmxConn.close();
                } catch (IOException closeEx) {
                    e.addSuppressed(closeEx);
                }
                throw e;
            }
        }
        return jmxConn;
    }

    public static JMXConnector connectToJMXServer(String remoteHost) throws IOException {
        return connectToJMXServer(remoteHost, MBeanUtils.RESPONSE_TIMEOUT_SECS);
    }

    public static TopicConnectionFactory getJmsConnectionFactory(String jmsHost, String username, String password) throws IOException {
        // The connector is closed when this returns, after the factory has been fetched through
        // it.
        try (JMXConnector connector = connectToJMXServer(jmsHost)) {
            return getJmsConnectionFactory(connector.getMBeanServerConnection(), username, password);
        }
    }

    public static TopicConnectionFactory getJmsConnectionFactory(MBeanServerConnection mbeanConnection, String username, String password) {
        TopicConnectionFactory topicConnectionFactory;
        try {
            // The operation takes one String parameter, passed here as null.
            topicConnectionFactory = (TopicConnectionFactory) mbeanConnection.invoke(new ObjectName(getJmsProviderServiceName()), "getTopicConnectionFactory", new Object[]{null},
                    new String[]{String.class.getName()});
        } catch (InstanceNotFoundException | MalformedObjectNameException | MBeanException | ReflectionException | IOException e) {
            throw new F9RuntimeException("Unable to obtain TopicConnectionFactory context", e);
        }

        UserCredentialsConnectionFactoryAdapter topicFactory = new UserCredentialsConnectionFactoryAdapter();
        topicFactory.setTargetConnectionFactory(topicConnectionFactory);
        topicFactory.setUsername(username);

        // The key file comes from the JMS-specific property, then the general one, then the
        // default value given in that second lookup.
        String keyFilename = System.getProperty("freedom.crypto.jms.master-key");
        if (keyFilename == null) {
            keyFilename = System.getProperty("freedom.crypto.master-key", "resource://master-keys/master-key-dev.pem");
        }
        try {
            String decryptedPassword = AsymmetricCryptor.decryptString(password, keyFilename);
            LOG.debug("JMS password decrypted, encrypted password length: " + password.length());
            topicFactory.setPassword(decryptedPassword);
        } catch (DecryptionException e) {
            throw new F9RuntimeException("Unable to decrypt JMS password", e);
        }

        return topicFactory;
    }

    public static Topic lookupTopic(String host, String topicName) {
        try {
            try (JMXConnector connector = connectToJMXServer(host)) {
                MBeanServerConnection mbeanConnection = connector.getMBeanServerConnection();
                // The operation gets this process's host name from AppUtil along with the topic
                // name.
                return (Topic) mbeanConnection.invoke(new ObjectName(getJmsProviderServiceName()), "getTopic", new Object[]{AppUtil.getHostName(), topicName},
                        new String[]{String.class.getName(), String.class.getName()});
            }
        } catch (InstanceNotFoundException | MalformedObjectNameException | MBeanException | ReflectionException | IOException e) {
            throw new F9RuntimeException("Unable to lookup topic: " + topicName, e);
        }
    }

    /**
     * Return the active JMS topics specified in the set.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Topic> lookupActiveTopics(String jmsHost, Set<String> topicNames) {
        try {
            try (JMXConnector connector = connectToJMXServer(jmsHost)) {
                MBeanServerConnection mbeanConnection = connector.getMBeanServerConnection();
                // The result is cast unchecked to a map, hence the suppression above; all four
                // listed exceptions and I/O failures become F9RuntimeException.
                return (Map<String, Topic>) mbeanConnection.invoke(new ObjectName(getJmsProviderServiceName()), "getActiveTopics", new Object[]{topicNames},
                        new String[]{Set.class.getName()});
            }
        } catch (InstanceNotFoundException | MalformedObjectNameException | MBeanException | ReflectionException | IOException e) {
            throw new F9RuntimeException("Impossible to connect to JMX Server: " + jmsHost, e);
        }
    }

    private static String getJmsProviderServiceName() {
        return "five9:service=JMS";
    }
}
