/*
 * Builds the Runnable run for each delivered message; by default it wraps the delivery in a plain
 * ConsumerTask.
 */
package com.syratec.svc.base.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import java.util.concurrent.ExecutorService;

public interface IConsumerTaskFactory {

    /**
     * The default ignores the ExecutorService argument, which overriding factories such as
     * OrderingConsumerTaskFactory use to resubmit queued tasks.
     */
    default Runnable getTaskForSubmit(Channel channel, String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body, boolean isScc, RabbitMQListener.IProcessor processor, boolean autoAck, ExecutorService service) {
        return new ConsumerTask(channel, consumerTag, envelope, properties, body, isScc, processor, autoAck);
    }

}
