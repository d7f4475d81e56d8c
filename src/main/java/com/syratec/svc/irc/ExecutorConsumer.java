/*
 * An abstract consumer that hands each delivery to an executor instead of processing it on the
 * channel's delivery thread; subclasses supply the handle step.
 */
package com.syratec.svc.irc;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ExecutorConsumer extends DefaultConsumer {
	private static final Logger LOG = LogManager.getLogger(ExecutorConsumer.class);
	
	private Executor executor;
	
	public ExecutorConsumer(Channel channel, Executor executor) {
		super(channel);
		this.executor = executor;
	}

	/**
	 * Returns at once, and handle runs later on an executor thread. The finally block acknowledges
	 * the message even if handle throws, so a failed message is not redelivered; only IOException
	 * is logged here, and other exceptions pass on to the executor after the ack.
	 */
	public void handleDelivery(final String consumerTag, final Envelope envelope, final AMQP.BasicProperties properties, final byte[] body) throws IOException {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					handle(envelope.getRoutingKey(), properties, body);
				} catch (IOException e) {
					LOG.catching(e);
				} finally {
					try {
						// With multiple set to false, only this delivery tag is acknowledged, not
						// the earlier ones.
						getChannel().basicAck(envelope.getDeliveryTag(), false);
					} catch(IOException e) {
						LOG.catching(e);
					}
				}
			}
		});
	}

	/**
	 * Handle delivery.
	 * 
	 * @param routingKey
	 * @param properties
	 * @param body
	 */
	protected abstract void handle(final String routingKey, final AMQP.BasicProperties properties,final byte[] body) throws IOException;
	
}
