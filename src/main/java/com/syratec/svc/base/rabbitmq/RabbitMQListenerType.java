/*
 * Listener kinds, each carrying a connection strategy and pool size: SERVICE uses round robin with
 * 3 connections, EVENT uses consistent hashing with 10.
 */
package com.syratec.svc.base.rabbitmq;

public enum RabbitMQListenerType {
	SERVICE(RabbitMQConnectionUseStrategy.ROUND_ROBIN, 3),
	EVENT(RabbitMQConnectionUseStrategy.CONSISTENT_HASH, 10);

	private RabbitMQConnectionUseStrategy strategy = RabbitMQConnectionUseStrategy.ROUND_ROBIN;

	private int connectionPoolSize = 3;

	public RabbitMQConnectionUseStrategy getStrategy() {
		return strategy;
	}

	/**
	 * Setters change the value on the single shared enum constant, so the change is seen by every
	 * user of that type in the JVM.
	 */
	public void setStrategy(final RabbitMQConnectionUseStrategy strategy) {
		this.strategy = strategy;
	}

	public int getConnectionPoolSize() {
		return connectionPoolSize;
	}

	public void setConnectionPoolSize(final int connectionPoolSize) {
		this.connectionPoolSize = connectionPoolSize;
	}

	RabbitMQListenerType(RabbitMQConnectionUseStrategy strategy, int connectionPoolSize) {
		this.strategy = strategy;
		this.connectionPoolSize = connectionPoolSize;
	}
}
