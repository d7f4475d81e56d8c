/*
 * Mutable settings bean shared by the listener and the publisher. It holds the destination,
 * consumer counts, session transaction and acknowledgement mode, the delivery mode, priority and
 * time-to-live used for sends, credentials, and the receive and recovery timeouts. Fields start
 * with usable defaults and are changed through setters before the bean is passed to an endpoint.
 * clone builds an independent copy through the same setters.
 */
package com.syratec.svc.base.jms;

import javax.jms.DeliveryMode;
import javax.jms.Session;

public class JMSListenerConfiguration implements Cloneable {

	private String destinationName;
	private boolean initialized = false;
	/**
	 * The listener container in this package uses its own fixed count of one, while the endpoint
	 * pool takes the core value and the maximum from here.
	 */
	private int concurrentConsumers = 1;
	/**
	 * There is no setter for this field, so getCoreConcurrentConsumers returns 2 in every
	 * instance.
	 */
	private int defaultCoreConcurrentConsumers = 2;
	/**
	 * Also sizes the endpoint thread pool, whose third argument is twice this value: 100 with the
	 * default.
	 */
	private int maxConcurrentConsumers = 50;

	private boolean sessionTransacted = false;
	// SessionAcknowledgeMode defined in Session interface
	private int sessionAcknowledgeMode = Session.AUTO_ACKNOWLEDGE;
	private long messageReceiveTimeout = 100000;

	// PERSISTENT or NON_PERSISTENT defined in DeliveryMode
	private int deliveryMode = DeliveryMode.PERSISTENT;

	/**
	 * JMS priorities run from 0 to 9, and 4 is the JMS default priority.
	 */
	private int sendPriority = 4;
	/**
	 * Time-to-live in milliseconds, handed to JmsTemplate: 60 * 60 * 1000 = 3,600,000, which is
	 * one hour.
	 */
	private long sendTimeToLive = 60 * 60 * 1000;

	private String username;
	/**
	 * Passed together with username when the endpoint obtains its connection factory; toString
	 * leaves it out.
	 */
	private String password;
	/**
	 * When true, the listener container keeps handing received messages to the listener while it
	 * is stopping.
	 */
	private boolean acceptMessagesWhileStopping = true;
	
	/**
	 * Milliseconds the listener container waits in each receive attempt before it checks its state
	 * again.
	 */
	private int receiveTimeout = 5000;
	
	/**
	 * Milliseconds the listener container waits between attempts to recover a failed connection.
	 */
	private int recoverTimeout = 15000;

	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public int getConcurrentConsumers() {
		return concurrentConsumers;
	}

	public void setConcurrentConsumers(int concurrentConsumers) {
		this.concurrentConsumers = concurrentConsumers;
	}

	public int getCoreConcurrentConsumers() {
		return defaultCoreConcurrentConsumers;
	}
	
	public int getMaxConcurrentConsumers() {
		return maxConcurrentConsumers;
	}

	public void setMaxConcurrentConsumers(int maxConcurrentConsumers) {
		this.maxConcurrentConsumers = maxConcurrentConsumers;
	}

	public boolean isSessionTransacted() {
		return sessionTransacted;
	}

	public void setSessionTransacted(boolean sessionTransacted) {
		this.sessionTransacted = sessionTransacted;
	}

	public int getSessionAcknowledgeMode() {
		return sessionAcknowledgeMode;
	}

	public void setSessionAcknowledgeMode(int sessionAcknowledgeMode) {
		this.sessionAcknowledgeMode = sessionAcknowledgeMode;
	}

	public long getMessageReceiveTimeout() {
		return messageReceiveTimeout;
	}

	public void setMessageReceiveTimeout(long messageReceiveTimeout) {
		this.messageReceiveTimeout = messageReceiveTimeout;
	}

	public boolean isAcceptMessagesWhileStopping() {
		return acceptMessagesWhileStopping;
	}

	public void setAcceptMessagesWhileStopping(boolean acceptMessagesWhileStopping) {
		this.acceptMessagesWhileStopping = acceptMessagesWhileStopping;
	}

	public int getDeliveryMode() {
		return deliveryMode;
	}

	public void setDeliveryMode(int deliveryMode) {
		this.deliveryMode = deliveryMode;
	}

	public int getSendPriority() {
		return sendPriority;
	}

	public void setSendPriority(int sendPriority) {
		this.sendPriority = sendPriority;
	}

	public long getSendTimeToLive() {
		return sendTimeToLive;
	}

	public void setSendTimeToLive(long sendTimeToLive) {
		this.sendTimeToLive = sendTimeToLive;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String user) {
		this.username = user;
	}

	public int getReceiveTimeout() {
		return receiveTimeout;
	}

	public void setReceiveTimeout(int receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
	}

	public int getRecoverTimeout() {
		return recoverTimeout;
	}

	public void setRecoverTimeout(int recoverTimeout) {
		this.recoverTimeout = recoverTimeout;
	}
	
	@Override
	public JMSListenerConfiguration clone() {
		// Every field is copied through its setter except two. initialized is left false on the
		// copy, and the core consumer count is the same constant in every instance. String fields
		// are shared references, which is harmless because String is immutable.
		final JMSListenerConfiguration config = new JMSListenerConfiguration();
		config.setAcceptMessagesWhileStopping(acceptMessagesWhileStopping);
		config.setConcurrentConsumers(concurrentConsumers);
		config.setDeliveryMode(deliveryMode);
		config.setDestinationName(destinationName);
		config.setMaxConcurrentConsumers(maxConcurrentConsumers);
		config.setMessageReceiveTimeout(messageReceiveTimeout);
		config.setSendPriority(sendPriority);
		config.setSendTimeToLive(sendTimeToLive);
		config.setSessionAcknowledgeMode(sessionAcknowledgeMode);
		config.setSessionTransacted(sessionTransacted);
		config.setUsername(username);
		config.setPassword(password);
		config.setReceiveTimeout(receiveTimeout);
		config.setRecoverTimeout(recoverTimeout);
		return config;
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder("JMSListenerConfiguration");

		// Lists every setting except the password and the initialized flag; setConfiguration and
		// the endpoint toString include this text in their output.
		buf.append(" [")
			.append("username:").append(username)
			.append(" concurrentConsumers:").append(concurrentConsumers)
			.append(" destinationName:").append(destinationName)
			.append(" maxConcurrentConsumers:").append(maxConcurrentConsumers)
			.append(" sessionTransacted:").append(sessionTransacted)
			.append(" deliveryMode:").append(deliveryMode)
			.append(" acceptMessagesWhileStopping:").append(acceptMessagesWhileStopping)
			.append(" messageReceiveTimeout:").append(messageReceiveTimeout)
			.append(" sendPriority:").append(sendPriority)
			.append(" sendTimeToLive:").append(sendTimeToLive)
			.append("sessionAcknowledgeMode:").append(sessionAcknowledgeMode)
			.append("receiveTimeout:").append(receiveTimeout)
			.append("recoverTimeout:").append(recoverTimeout)
			.append("]");

		return buf.toString();
	}

}
