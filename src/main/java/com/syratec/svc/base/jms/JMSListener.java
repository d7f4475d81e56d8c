/*
 * Subscribes to a topic through a Spring DefaultMessageListenerContainer that it builds from the
 * inherited configuration. It wires itself into that container as message listener, exception
 * listener and error handler, so concrete subclasses supply the onMessage, onException and
 * handleError bodies. start tears down any existing container, then builds and starts a new one.
 * shutdown detaches the container and stops it, and the container's own shutdown runs in the stop
 * callback. When the durable flag is set, the subscription also gets a client id and a
 * subscription name.
 */
package com.syratec.svc.base.jms;

import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import javax.jms.ExceptionListener;
import javax.jms.MessageListener;

import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.util.ErrorHandler;

/**
 * Abstract generic DefaultMessageListenerContainer listener used to subscribe for broadcast messages. Implementing subclass can add custom methods
 * for obtaining specific destinations like queues, topics, etc.
 *
 */
public abstract class JMSListener extends JMSEndpoint implements MessageListener, ExceptionListener, ErrorHandler {
    private static final ILogger LOG = Log4jLogger.build(JMSListener.class);

    /**
     * Null when not started; shutdown clears it before the old container is stopped.
     */
    private DefaultMessageListenerContainer listenerContainer;

    /**
     * One consumer is used for both the minimum and the maximum, whatever consumer counts the
     * configuration holds.
     */
    private static final int CONCURRENT_CONSUMERS = 1;
    // setClientId, setDurableSubscriptionName and setSubscriptionDurable must
    // either all be used or unused.
    private final boolean isDurable;

    public JMSListener(final String jmsHost, final String jmsTopic) {
        this(jmsHost, jmsTopic, false);
    }

    public JMSListener(final String jmsHost, final String jmsTopic, final boolean isDurable) {
        super(jmsHost, jmsTopic);
        this.isDurable = isDurable;
    }

    /**
     * @return Returns the listenerContainer.
     */
    public DefaultMessageListenerContainer getListenerContainer() {
        LOG.info("getListenerContainer()");
        return LOG.infoExit("getListenerContainer returns '<>'", listenerContainer);
    }

    /**
     * @param listenerContainer The listenerContainer to set.
     */
    public void setListenerContainer(final DefaultMessageListenerContainer listenerContainer) {
        LOG.info("setListenerContainer(listenerContainer='<>')", listenerContainer);
        this.listenerContainer = listenerContainer;
        LOG.infoExit("setListenerContainer returns", null);
    }

    @Override
    public void start() {
        LOG.info("start()");
        // Running shutdown first always leaves the field null. The check below therefore builds a
        // fresh container from the current configuration, and a container set earlier through
        // setListenerContainer is stopped rather than reused.
        shutdown();

        if (listenerContainer == null) {
            listenerContainer = createJmsListenerContainer();
        }
        if (listenerContainer != null && !listenerContainer.isRunning()) {
            LOG.trace("listenerContainer.start()");
            listenerContainer.start();
        }
        LOG.infoExit("start returns", null);
    }

    @Override
    public void shutdown() {
        LOG.info("shutdown()");
        if (listenerContainer != null) {
            // Detaching the field before stopping makes isRunning report false at once, and it
            // lets a following start build its own container while the old one winds down.
            final DefaultMessageListenerContainer container = listenerContainer;
            listenerContainer = null;
            try {
                // Spring calls this callback once the container has stopped, and only then is the
                // container shut down, releasing its consumers and shared connection. Any error
                // thrown by stop is logged and swallowed.
                container.stop(new Runnable() {
                    @Override
                    public void run() {
                        LOG.trace("JMSListener.shutdown stop callback", jmsHost, jmsTopicId);
                        container.shutdown();                        
                        LOG.info("Shutdown completed. jmsHost:{} jmsTopicId:{}", jmsHost, jmsTopicId);
                    }
                });
            } catch (Throwable th) {
                LOG.catching(th);
            }
        }
        LOG.infoExit("shutdown returns", null);
    }

    public boolean isRunning() {
        LOG.info("isRunning()");
        return LOG.infoExit("isRunning returns '<>'", listenerContainer != null && listenerContainer.isRunning());
    }

    private DefaultMessageListenerContainer createJmsListenerContainer() {
        LOG.trace("createJmsListenerContainer()");
        final DefaultMessageListenerContainer jmsListener = new DefaultMessageListenerContainer();
        jmsListener.setConcurrentConsumers(CONCURRENT_CONSUMERS);
        jmsListener.setMaxConcurrentConsumers(CONCURRENT_CONSUMERS);
        jmsListener.setAcceptMessagesWhileStopping(configuration.isAcceptMessagesWhileStopping());
        jmsListener.setConnectionFactory(obtainConnectionFactory());
        jmsListener.setSessionAcknowledgeMode(configuration.getSessionAcknowledgeMode());
        jmsListener.setMessageListener(this);
        jmsListener.setExceptionListener(this);
        jmsListener.setErrorHandler(this);

        // With pubSubDomain set to true, the destination name resolves to a topic rather than a
        // queue.
        jmsListener.setDestinationName(configuration.getDestinationName());
        jmsListener.setPubSubDomain(true);
        // Both values are in milliseconds: 5000 and 15000 with the default configuration.
        jmsListener.setReceiveTimeout(configuration.getReceiveTimeout());
        jmsListener.setRecoveryInterval(configuration.getRecoverTimeout());
        jmsListener.setSessionTransacted(configuration.isSessionTransacted());

        // The three durable settings are applied together. The client id joins host and
        // destination, so host broker1 and destination prices give broker1-prices, and the
        // subscription name is the destination name.
        if (isDurable) {
            jmsListener.setClientId(createClientId(jmsHost, configuration.getDestinationName()));
            jmsListener.setDurableSubscriptionName(configuration.getDestinationName());
            jmsListener.setSubscriptionDurable(true);
        }

        // The container is created outside a Spring context, so initialize is called here to set
        // it up before start can run it.
        jmsListener.initialize();

        return LOG.traceExit("createJmsListenerContainer returns '<>'", jmsListener);
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("JMSEndpoint: ").append(super.toString());
        buf.append(" isDurable: ").append(isDurable);
        // isRunning logs as well, so turning a listener into a string writes extra log lines.
        buf.append(" isRunning: ").append(isRunning());
        return buf.toString();
    }


    private static String createClientId(final String jmsHost, final String destination) {
        LOG.trace("createClientId(jmsHost='<>', destination='<>')", jmsHost, destination);
        return LOG.traceExit("createClientId returns '<>'", jmsHost + "-" + destination);
    }

}
