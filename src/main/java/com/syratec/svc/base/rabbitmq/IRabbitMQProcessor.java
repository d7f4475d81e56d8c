package com.syratec.svc.base.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;

public interface IRabbitMQProcessor
{
    /**
     * callback to process the rabbitMQ messages
     *
     * @param consumerTag
     *            consumerTag
     * @param envelope
     *            envelope
     * @param properties
     *            properties
     * @param body
     *            messages's body
     * @return the response body
     */
    byte[] processMethod(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body);

    /**
     * @return the name of the consumer
     */
    default String getName() {
    	// Every processor that does not override this reports the same name, so the name alone
    	// cannot tell them apart.
    	return "Default";
    }
}
