/*
 * Derives the ordering key for event deliveries from their routing key, which must have exactly
 * four dot-separated parts; the superclass takes the lock count and lock timeout.
 */
package com.syratec.svc.base.rabbitmq;

import com.rabbitmq.client.Envelope;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class EventsOrderingConsumerTaskFactory extends OrderingConsumerTaskFactory
{
    public EventsOrderingConsumerTaskFactory(int numLocks, int lockTimeout)
    {
        super(numLocks, lockTimeout);
    }

    private static final Logger logger = LogManager.getLogger(EventsOrderingConsumerTaskFactory.class.getName());

    @Override
    protected String extractUserId(Envelope envelope)
    {
        String routingKey = envelope.getRoutingKey();
        String[] splitted = routingKey.split("\\.");

        // Any routing key without exactly four parts is rejected; otherwise the last part is
        // joined before the third, so "EVENTS.7.42.AGENT" gives "AGENT42".
        if (splitted.length != 4)
        {
            logger.error("bad RK - " + routingKey);
            throw new RuntimeException("Unknown routing key " + routingKey);
        }

        // last two routing key parts joined, last first
        return splitted[splitted.length - 1] + splitted[splitted.length - 2];
    }
}
