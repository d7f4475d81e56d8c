package com.syratec.svc.base.rabbitmq;

/**
 * Interface for RabbitMQListener to send onClose event requests to RabbitMQ Factory
 */
public interface IRabbitMQListenerCloseEventListener {


	/**
	 * The queue configuration is passed along with the closing listener, so the receiver knows
	 * which queue it served.
	 */
	void onClose(RabbitMQListener rabbitMQListener, RabbitMQQueueConfiguration queueConfiguration);

}
