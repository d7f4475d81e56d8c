/*
 * Base for the JMS endpoints. It holds the broker host, a topic id and the listener configuration,
 * builds a connection factory from them, and owns a thread pool that is rebuilt each time a
 * configuration is set. Subclasses implement start and shutdown. setConfiguration must run before
 * start, because obtainConnectionFactory reads the username and password from the configuration.
 */
package com.syratec.svc.base.jms;

import com.syratec.core.app.SessionHolder;
import com.syratec.core.concurrent.ExpandingThreadPool;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.util.MBeanUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionFactory;

/**
 * Handle obtaining JmsTemplate for JMSPublisher or a DefaultMessageListenerContainer for JMSListener
 */
public abstract class JMSEndpoint implements RejectedExecutionHandler {
    private static final ILogger LOG = Log4jLogger.build(JMSEndpoint.class);

    /**
     * Shared with subclasses, which read destination and session settings from it when they build
     * their JMS objects; it stays null until setConfiguration is called.
     */
    protected JMSListenerConfiguration configuration;

    protected final String jmsHost;

    /**
     * Null before the first setConfiguration call, and replaced on every later call after the
     * previous pool is shut down.
     */
    private ExpandingThreadPool executor;
    protected final String jmsTopicId;

    /**
     * @param jmsHost    JMS server
     * @param jmsTopicId id of topic, used in the names of the executor threads
     */
    public JMSEndpoint(final String jmsHost, final String jmsTopicId) {
        this.jmsHost = jmsHost;
        this.jmsTopicId = jmsTopicId;
    }


    public abstract void start();

    public abstract void shutdown();

    public JMSListenerConfiguration getConfiguration() {
        LOG.info("getConfiguration()");
        return LOG.infoExit("getConfiguration returns '<>'", configuration);
    }

    public void setConfiguration(final JMSListenerConfiguration configuration) {
        LOG.info("setConfiguration(configuration='<>')", configuration);
        this.configuration = configuration;
        if (executor != null) {
            try {
                LOG.trace("Shutdown Executor");
                // A failure to stop the old pool is logged and swallowed, so the new configuration
                // and pool are still installed.
                executor.shutdown();
            } catch (Exception exp) {
                LOG.catching(exp);
            }
        }
        // Stays empty when no session or user is bound, which gives thread names such as
        // JMS-pub--.
        String orgId = "";
        if (SessionHolder.getSession() != null && SessionHolder.getSession().getUser() != null) {
            orgId = String.valueOf(SessionHolder.getSession().getUser().getOrgId());
        }
        final String threadName = "JMS-" + jmsTopicId + "-" + orgId + "-";
        // Pool sizes come from the configuration: with the defaults this passes 2, 50 and 100
        // (twice the maximum), then 5000 seconds, and thread names such as JMS-pub-7- for topic id
        // pub and org id 7.
        executor = new ExpandingThreadPool(
            configuration.getCoreConcurrentConsumers(), configuration.getMaxConcurrentConsumers(),
            configuration.getMaxConcurrentConsumers() * 2, 5000, TimeUnit.SECONDS, threadName);
        LOG.infoExit("setConfiguration returns", null);
    }


    @Override
    public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
        // Only logs the rejected task; it neither runs it nor queues it again.
        LOG.info("rejectedExecution(r='<>', executor='<>')", r, executor);
        LOG.error("rejectedExecution: " + r);
        LOG.infoExit("rejectedExecution returns", null);
    }

    protected ConnectionFactory obtainConnectionFactory() {
        LOG.trace("obtainConnectionFactory()");
        try {
            return LOG.traceExit("obtainConnectionFactory returns '<>'", MBeanUtils
                .getJmsConnectionFactory(jmsHost, configuration.getUsername(), configuration.getPassword()));
        } catch (Exception e) {
            // Any failure while building the factory is rethrown as the unchecked
            // F9RuntimeException. This includes a failure raised while reading credentials from
            // the configuration, so start needs no throws clause.
            throw new F9RuntimeException(e);
        }
    }

    protected Executor getExecutor() {
        LOG.trace("getExecutor()");
        return LOG.traceExit("getExecutor returns '<>'", executor);
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder("JMSEndpoint");
        buf.append("configuration:" + configuration);
        buf.append(" jmsHost:" + jmsHost);

        return buf.toString();
    }

}
