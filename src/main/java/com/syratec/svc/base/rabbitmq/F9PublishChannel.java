package com.syratec.svc.base.rabbitmq;

import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.status.interfaces.IServerStatusService;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.impl.recovery.AutorecoveringChannel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The F9PublishChannel is a class that reflects on a single rabbitmq channel concept.
 * The channel is created with the rabbitmq queue configuration and the connection factory,
 * and is an AutorecoveringChannel.
 * <p>
 * In addition, the channel contains the logic for publishing messages.
 */
public class F9PublishChannel
{
    private final static Logger                 logger             = LogManager.getLogger(F9PublishChannel.class.getName());
    /**
     * Milliseconds between reconnect attempts. With 10 tries, reconnecting gives up after about 10
     * seconds plus the time each create() takes.
     */
    private static final int                    WAIT_BEFORE_TRY_RECONNECT = 1000;
    private static final int                    RECONNECT_TRIES          = 10;

    private final IServerStatusService          serverStatusService;
    private final RabbitMQQueueConfiguration    queueConfiguration;
    private final RabbitMQConnectionFactory     factory;
    private final RabbitMQUtils                 utils                    = new RabbitMQUtils();
    private AutorecoveringChannel               channel;

    /**
     * Save the parameters and create the channel
     */
    public F9PublishChannel(IServerStatusService serverStatusService, RabbitMQQueueConfiguration queueConfiguration, RabbitMQConnectionFactory factory)
    {
        this.serverStatusService = serverStatusService;
        this.queueConfiguration = queueConfiguration;
        this.factory = factory;
        // Connects eagerly, so an IOException during setup surfaces from the constructor as
        // F9RuntimeException.
        create();
    }

    /**
     * Published the requested message if the current channel is open.
     *
     * @param routingKey Routing key of this message.
     * @param mandatory  This flag tells the server how to react if the message cannot be routed to a queue.
     * @param immediate  This flag tells the server how to react if the message cannot be routed to a queue consumer immediately.
     * @param properties The AMQP properties
     * @param body       The message body
     * Calls to {@link Channel#basicPublish(String, String, boolean, boolean, AMQP.BasicProperties, byte[])}<br>
     * if channel is opened {@link #canSend()}<br>
     * getting {@link #getExchangeName()}<br>
     * @return True if the message was published, false if the channel cannot send
     */
    public boolean basicPublish(String routingKey, boolean mandatory, boolean immediate, AMQP.BasicProperties properties, byte[] body)
    {
        // When sending is not possible the message is dropped with no exception; a false return is
        // the caller's only signal.
        if (!canSend())
        {
        // return and drop message on the floor if RABBITMQ is down.
            return false;
        }

        try
        {
            channel.basicPublish(queueConfiguration.getExchangeName(), routingKey, mandatory, immediate, properties, body);
        }
        catch (IOException e)
        {
            logger.error("failed to publish message", e);
            // An I/O failure while publishing throws rather than returning false, so false only
            // ever means "not connected".
            throw new F9RuntimeException(e);
        }

        return true;
    }

    /**
     * Published the requested message if the current channel is open.
     *
     * @param routingKey Routing key of this message.
     * @param properties The AMQP properties
     * @param body       The message body
     * Calls to {@link Channel#basicPublish(String, String, BasicProperties, byte[])}<br />
     * if channel is opened {@link #canSend()}<br />
     * getting {@link #getExchangeName()}<br />
     * @return True if the message was published, false if the channel cannot send
     */
    public boolean basicPublish(String routingKey, AMQP.BasicProperties properties, byte[] body)
    {
        if (!canSend())
        {
        // return and drop message on the floor if RABBITMQ is down.
            return false;
        }

        try
        {
            channel.basicPublish(queueConfiguration.getExchangeName(), routingKey, properties, body);
        }
        catch (IOException e)
        {
            logger.error("failed to publish message", e);
            throw new F9RuntimeException(e);
        }

        return true;
    }

    /**
     * @return True if {@link #channel} is created and {@link IServerStatusService#isVCCRabbitMQConnected} is set
     * True by {@link IServerStatusService#setVCCRabbitMQConnected(boolean)}
     */
    private boolean canSend()
    {
        // The connected flag is cleared while the reconnect thread runs, so publishing is skipped
        // even though the old channel reference is still set.
        return channel != null && serverStatusService.isVCCRabbitMQConnected();
    }

    /**
     * @return queueConfiguration.getExchangeName()
     */
    public String getExchangeName()
    {
        return queueConfiguration.getExchangeName();
    }

    /**
     * Gets the publish connection via {@link RabbitMQConnectionFactory#getPublishConnection(String, String)} and
     * creates the channel on it. If an exchange name is configured, the exchange and a queue named
     * queueName + local host name are declared, using the configured
     * <ul>
     * <li>exchangeName</li>
     * <li>exchangeType</li>
     * <li>queueName</li>
     * <li>timeToLive</li>
     * <li>expires</li>
     * <li>maxLength</li>
     * <li>listenerType</li>
     * </ul>
     * Recovery, return and shutdown listeners are then added to the channel.
     */
    private void create()
    {
        logger.entry("create");

        String hostName = utils.getLocalHostName();

        try
        {
        	Connection pubConn = factory.getPublishConnection(queueConfiguration.getListenerType(),
                    queueConfiguration.getQueueName());
            channel = factory.createChannel(pubConn);

            if (logger.isTraceEnabled())
            {
                logger.trace("Publish channel created");
            }

            // The value of getLocalHostName is appended so each host declares its own queue. For
            // example, queue "events" on host "app1" becomes "eventsapp1".
            String queueName = queueConfiguration.getQueueName() + hostName;
            long timeToLive = queueConfiguration.getTimeToLive();
            long expires = queueConfiguration.getExpires();
            int maxLength = queueConfiguration.getMaxLength();

            // Without an exchange name nothing is declared, but the listeners are still attached
            // and the flag is still set.
            if (queueConfiguration.getExchangeName() != null)
            {
            	try {
            		channel.exchangeDeclare(queueConfiguration.getExchangeName(), queueConfiguration.getExchangeType(), queueConfiguration.isDurable());
                    Map<String, Object> args = new HashMap<String, Object>();
                    // Only positive values become queue arguments; zero or negative leaves the
                    // argument out. TTL and expiry are in milliseconds.
                    if (timeToLive > 0) args.put("x-message-ttl", timeToLive);
                    if (expires > 0) args.put("x-expires", expires);
                    if (maxLength > 0) args.put("x-max-length", maxLength);
                    // Declared durable, non-exclusive and not auto-deleted. No binding to the
                    // exchange is made here.
                    channel.queueDeclare(queueName, true, false, false, args);
                    logger.debug("exchange declared with configuration {}", queueConfiguration);
                 } catch (Throwable ex) {
                    logger.error("Failed to create publish channel", ex);
                    throw ex;
                }
            }

            // The recovery, return and shutdown listeners all use the host-suffixed queue name.
            channel.addRecoveryListener(new ChannelRecoveryListener(channel, queueName));
            RabbitMQListenerUtils.addReturnListener(channel, queueName, (replyCode, replyText, exchange, routingKey, properties, body) ->
                    logger.error("could not send Event: Reply code :" + replyCode + " replyText : " + replyText +
                            " Exchange name : " + exchange + " Routing name : " + routingKey)
            );
            RabbitMQListenerUtils.addShutdownListener(channel, queueName, cause -> {
                logger.error("Publish channel shutdown", cause);
                // Only shutdowns not initiated by the application, such as broker or network
                // failures, start a reconnect; an explicit close does not.
                if (!cause.isInitiatedByApplication())
                {
                    new ReconnectThread().start();
               }
               else {
                   logger.info("Shutdown initiated by application. Do nothing.");
               }
            });
            
            // Set only after the listeners are attached, so canSend turns true only for a fully
            // set-up channel.
            serverStatusService.setVCCRabbitMQConnected(true);

            if (logger.isInfoEnabled())
            {
                logger.info("Publish Channel exchange and queue declared exchangeName: " + queueConfiguration.getExchangeName()
                        + " exchangeType: " + queueConfiguration.getExchangeType() + " queueName: "
                        + queueName);
            }
        }
        catch (IOException e)
        {
            logger.throwing(e);
            // The original IOException is only logged; the thrown exception carries a fixed
            // message with code 1.
            throw new F9RuntimeException(1L, "Could not connect to RabbitMQ.");
        }
    }

    /**
     * Reconnect thread trying to reconnect to RabbitMQ, with interval of {@link #WAIT_BEFORE_TRY_RECONNECT} 1 seconds.
     * The re-connect can be tried for 10 consecutive times configured via {@link #RECONNECT_TRIES}.
     * The re-connect is executed in the same way as the original create of the channel using {@link #create()}
     */
    private class ReconnectThread extends Thread
    {
        /**
         * Clears the connected flag first so publishes are dropped during reconnect. Each attempt
         * calls create(), which replaces the channel field. After 10 failures the thread ends with
         * the flag still false.
         */
        @Override
        public void run()
        {
            // Some issue happened with connection. Trying to reconnect
            serverStatusService.setVCCRabbitMQConnected(false);
            int leftTries = RECONNECT_TRIES;

            while (leftTries > 0)
            {
                // Decrementing before the attempt gives exactly RECONNECT_TRIES attempts.
                leftTries--;

                try
                {
                    logger.warn("Rabbitmq Publihser : " + queueConfiguration.getQueueName() + " disconnected. trying to reconnect.");

                    create();
                    serverStatusService.setVCCRabbitMQConnected(true);

                    logger.warn("Rabbitmq Publihser : " + queueConfiguration.getQueueName() + "re-connected successfully.");
                    break;
                }
                catch (Exception ex)
                {
                    logger.warn("Failed to reconnected Publihser. Retrying. " + ex.getMessage());
                }

                // Reached only after a failed attempt; a success breaks out before the wait. An
                // interrupt only cuts the current wait short, and the loop continues.
                try
                {
                    Thread.sleep(WAIT_BEFORE_TRY_RECONNECT);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
