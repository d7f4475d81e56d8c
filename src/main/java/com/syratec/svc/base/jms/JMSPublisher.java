/*
 * Sends to a topic through a Spring JmsTemplate, which start builds lazily from the inherited
 * configuration and connection factory; the endpoint's topic id is fixed to pub. shutdown only
 * drops the template, and getJmsTemplate refuses to hand one out until start has run again.
 * Callers therefore call setConfiguration, then start, then getJmsTemplate.
 */
package com.syratec.svc.base.jms;

import com.syratec.core.excp.F9RuntimeException;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import org.springframework.jms.core.JmsTemplate;

/**
 * Abstracting publishing of broadcast messages. Implementing subclasses can add custom methods
 * for obtaining specific destinations like queues, topics, etc.
 * 
 */
public class JMSPublisher extends JMSEndpoint {
	private static final ILogger LOG = Log4jLogger.build(JMSPublisher.class);

	private JmsTemplate jmsTemplate;

	public JMSPublisher(final String host) {
		super(host, "pub");
	}

	@Override
	public void start() {
		LOG.info("start()");
		// Repeated start calls keep the existing template, so a configuration change takes effect
		// only after shutdown and start.
		if (jmsTemplate == null) {
			jmsTemplate = createJmsTemplate();
		}
		LOG.infoExit("start returns", null);
	}

	@Override
	public void shutdown() {
		LOG.info("shutdown()");
		jmsTemplate = null;
		LOG.info("JMSPublisher shutdown");
		LOG.infoExit("shutdown returns", null);
	}

	public JmsTemplate getJmsTemplate() {
		LOG.info("getJmsTemplate()");
		// Fails fast with F9RuntimeException instead of returning null, both before start and
		// after shutdown.
		if (jmsTemplate == null) {
			throw new F9RuntimeException("JMSPublisher is not started");
		}
		return LOG.infoExit("getJmsTemplate returns '<>'", jmsTemplate);
	}

	private JmsTemplate createJmsTemplate() {
		LOG.trace("createJmsTemplate()");
		final JmsTemplate jmsTemplate = new JmsTemplate();

		jmsTemplate.setConnectionFactory(obtainConnectionFactory());

		jmsTemplate.setDeliveryMode(configuration.getDeliveryMode());
		jmsTemplate.setPriority(configuration.getSendPriority());
		jmsTemplate.setTimeToLive(configuration.getSendTimeToLive());

		// Sends without an explicit destination go to the configured destination name, which
		// resolves to a topic because pubSubDomain is true.
		jmsTemplate.setDefaultDestinationName(configuration.getDestinationName());

		jmsTemplate.setPubSubDomain(true);
		jmsTemplate.setSessionTransacted(configuration.isSessionTransacted());
		jmsTemplate.setSessionAcknowledgeMode(configuration.getSessionAcknowledgeMode());

		return LOG.traceExit("createJmsTemplate returns '<>'", jmsTemplate);
	}

}
