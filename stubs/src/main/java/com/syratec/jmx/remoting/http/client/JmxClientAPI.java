/*
 * Stand-in for the in-house JMX client library (com.syratec.jmx), which was never shipped with
 * these parts. The library connects over HTTP to the JMX of a remote application server whose JMS
 * provider service hands out JMS objects. That server can't be had here: the stand-in's connector
 * talks to a JMS service in this JVM, backed by an embedded ActiveMQ broker (vm:// transport,
 * no persistence), whatever host is asked for. Its MBean server connection answers invoke() on any
 * MBean named with "service=JMS":
 *   getTopicConnectionFactory(String)  the broker's connection factory
 *   getTopic(String host, String name)  the topic of that name
 *   getActiveTopics(Set<String> names)  name -> topic, for the named topics the broker has now
 * and getMBeanCount() (1); any other call throws UnsupportedOperationException.
 */
package com.syratec.jmx.remoting.http.client;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.security.auth.Subject;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JmxClientAPI {

    private static final Logger LOG = LogManager.getLogger(JmxClientAPI.class);

    private static final String BROKER_NAME = "embedded-jms";

    private static final JmxClientAPI INSTANCE = new JmxClientAPI();

    private BrokerService broker;

    private JmxClientAPI() {
    }

    public static JmxClientAPI instance() {
        return INSTANCE;
    }

    /**
     * Starts the embedded broker on first use.
     */
    public JMXConnector connect(String host, boolean secure, Map<String, ?> environment) throws IOException {
        LOG.debug("connect(host={}, secure={})", host, secure);
        final BrokerService jms = startedBroker();
        final MBeanServerConnection connection = (MBeanServerConnection) Proxy.newProxyInstance(
                MBeanServerConnection.class.getClassLoader(), new Class<?>[] { MBeanServerConnection.class },
                new JmsService(jms));
        return new LocalConnector(connection);
    }

    private synchronized BrokerService startedBroker() throws IOException {
        if (broker == null) {
            try {
                BrokerService service = new BrokerService();
                service.setBrokerName(BROKER_NAME);
                service.setPersistent(false);
                service.setUseJmx(false);
                service.start();
                service.waitUntilStarted();
                broker = service;
            }
            catch (Exception e) {
                throw new IOException("Unable to start the embedded JMS broker", e);
            }
        }
        return broker;
    }

    private static final class JmsService implements InvocationHandler {
        private final BrokerService broker;

        JmsService(BrokerService broker) {
            this.broker = broker;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "getMBeanCount":
                    return 1;
                case "invoke":
                    return invokeOperation((ObjectName) args[0], (String) args[1], (Object[]) args[2]);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }

        @SuppressWarnings("unchecked")
        private Object invokeOperation(ObjectName name, String operation, Object[] params) throws Exception {
            if (!"JMS".equals(name.getKeyProperty("service"))) {
                throw new ReflectionException(new NoSuchMethodException(operation), "No JMS service at " + name);
            }
            switch (operation) {
                case "getTopicConnectionFactory":
                    return new ActiveMQConnectionFactory("vm://" + BROKER_NAME + "?create=false");
                case "getTopic":
                    return new ActiveMQTopic((String) params[1]);
                case "getActiveTopics":
                    Set<String> names = (Set<String>) params[0];
                    Map<String, ActiveMQTopic> topics = new HashMap<>();
                    for (ActiveMQDestination destination : broker.getBroker().getDestinations()) {
                        if (destination.isTopic() && names.contains(destination.getPhysicalName())) {
                            topics.put(destination.getPhysicalName(), (ActiveMQTopic) destination);
                        }
                    }
                    return topics;
                default:
                    throw new MBeanException(new NoSuchMethodException(operation), "Unknown operation " + operation);
            }
        }
    }

    private static final class LocalConnector implements JMXConnector {
        private final MBeanServerConnection connection;

        LocalConnector(MBeanServerConnection connection) {
            this.connection = connection;
        }

        @Override
        public void connect() {
        }

        @Override
        public void connect(Map<String, ?> env) {
        }

        @Override
        public MBeanServerConnection getMBeanServerConnection() {
            return connection;
        }

        @Override
        public MBeanServerConnection getMBeanServerConnection(Subject delegationSubject) {
            return connection;
        }

        @Override
        public void close() {
        }

        @Override
        public void addConnectionNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
        }

        @Override
        public void removeConnectionNotificationListener(NotificationListener listener) {
        }

        @Override
        public void removeConnectionNotificationListener(NotificationListener l, NotificationFilter f, Object handback) {
        }

        @Override
        public String getConnectionId() {
            return "local:" + BROKER_NAME;
        }
    }
}
