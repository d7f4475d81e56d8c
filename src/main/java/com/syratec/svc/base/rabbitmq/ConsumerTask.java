/*
 * Runs one delivered RabbitMQ message on a worker thread. It copies the headers into the logging
 * context, hands the message to the processor, and, when auto-ack is off, acknowledges the
 * delivery afterwards. Both contexts are then cleared in a finally block, so a failing processor
 * still gets its delivery acked and leaves no context behind on the thread.
 */
package com.syratec.svc.base.rabbitmq;

import com.syratec.core.app.ExecutionContext;
import com.syratec.core.app.logger.LoggerContextInjector;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ConsumerTask implements Runnable
{
    private static final Logger logger = LogManager.getLogger(ConsumerTask.class.getName());

    public ConsumerTask(Channel channel, String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body, boolean isScc,
                        RabbitMQListener.IProcessor processor, boolean autoAck)
    {
        logger.entry("consumerTask", consumerTag);

        this.channel = channel;
        this.consumerTag = consumerTag;
        this.envelope = envelope;
        this.properties = properties;
        this.body = body;
        this.isFromScc = isScc;
        this.processor = processor;
        this.autoAck = autoAck;
    }

    @Override
    public void run()
    {
        // Returns before the try block, so for this delivery neither the processor nor the manual
        // ack runs.
        if (properties == null)
        {
            logger.info("Properties is null for consumerTask({})", this.consumerTag);
            return;
        }
        LoggerContextInjector.setLogContext(properties.getHeaders());

        logger.entry("ConsumerTask.run", consumerTag);

        long startTime = System.currentTimeMillis();
        final long deliveryTag = envelope.getDeliveryTag();
        final String corrId = properties.getCorrelationId();
        // Builds a trace reference from the thread name, delivery tag and correlation id, for
        // example "pool-1-3-abc" for delivery 3 with correlation id abc.
        String ref = Thread.currentThread().getName() + "-" + deliveryTag + "-" + corrId;
        final String exchange = envelope.getExchange();
        final String routingKey = envelope.getRoutingKey();
        final String messagingPrefix;
        if (isFromScc)
        {
            messagingPrefix = "SCCMessaging";
        }
        else
        {
            messagingPrefix = "FDMMessaging";
        }

        try
        {
            logger.info("{} - ReceiveMsgFrom for exchange[{}] routingKey[{}]", messagingPrefix, exchange, routingKey);

            processor.process(consumerTag, envelope, properties, body);
        }
        catch (Throwable t)
        {
            // Catches Throwable so that any failure, errors included, is logged and control still
            // reaches the ack in the finally block.
            logger.catching(t);
        }
        finally
        {
            if (!autoAck)
            {
                try
                {
                    // With multiple set to false, only this delivery tag is acknowledged, not any
                    // earlier unacked ones.
                    channel.basicAck(deliveryTag, false);
                }
                catch (IOException e)
                {
                    logger.catching(e);
                }

                if (logger.isTraceEnabled())
                {
                    logger.trace("basicAck ref: " + ref + " completed in " + (System.currentTimeMillis() - startTime) + " ms");
                }
            }

            // Clears both contexts so that values set for this message don't carry over into the
            // next task run on the same thread.
            ExecutionContext.clearContext();
            LoggerContextInjector.clearContext();
        }
    }

    private Channel channel;
    private String consumerTag;
    private Envelope envelope;
    private AMQP.BasicProperties properties;
    private byte[] body;
    private boolean isFromScc;
    private RabbitMQListener.IProcessor processor;
    private boolean autoAck;
}
