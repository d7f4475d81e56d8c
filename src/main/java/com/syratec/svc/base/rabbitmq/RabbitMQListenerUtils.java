/*
 * Builds RabbitMQ client listeners that add logging around the caller's own behaviour, and formats
 * channel, connection and shutdown details as text for the logs. Each add method computes a
 * channel description once through getChannelInfo, wraps the caller's listener so that it runs
 * first and a log line follows, registers the wrapper on the channel and returns it.
 * getChannelInfo builds on getConnectionInfo, and the shutdown wrapper uses detail to render the
 * cause. The formatting helpers return "null" or "<error>" instead of throwing.
 */
package com.syratec.svc.base.rabbitmq;

import com.syratec.core.status.interfaces.IServerStatusService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.ReturnListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.impl.AMQConnection;
import com.rabbitmq.client.impl.recovery.AutorecoveringChannel;
import com.rabbitmq.client.impl.recovery.AutorecoveringConnection;

public class RabbitMQListenerUtils {

    private RabbitMQListenerUtils() {
        // Utility class
    }

    /**
     * Returns a ChannelRecoveryListener labelled SCC for the given channel and queue, whose
     * callback sets the SCC RabbitMQ connected flag to true on the status service.
     */
    public static RecoveryListener createSccStatusWatcherRecoveryListener(
            AutorecoveringChannel channel,
            String queueName, IServerStatusService serverStatusService) {
        return new ChannelRecoveryListener("SCC", channel, queueName,
                () -> serverStatusService.setSCCRabbitMQConnected(true));    }

    /**
     * Same shape as the SCC factory, but it is labelled FDM and its callback sets the VCC
     * connected flag.
     */
    public static RecoveryListener createFdmStatusWatcherRecoveryListener(
            AutorecoveringChannel channel,
            String queueName, IServerStatusService serverStatusService){
        return new ChannelRecoveryListener(
                "FDM", channel, queueName,
                () -> serverStatusService.setVCCRabbitMQConnected(true));
    }

    /**
     * The wrapper, not the given listener, is the object registered on the channel, so the wrapper
     * is the one to pass to removeShutdownListener.
     */
    public static ShutdownListener addShutdownListener(Channel channel, String queueName, ShutdownListener listener) {
        // Captured once at registration, so later shutdown logs show the connection and local port
        // as they were when the listener was added.
        String channelInfo = getChannelInfo(channel, queueName);
        ShutdownListener wrapper = cause -> {
            // The caller's listener runs before the warning is logged; if it throws, the log line
            // is skipped.
            listener.shutdownCompleted(cause);
            LOG.warn("Shutdown completed for channel: {}, cause {}", channelInfo, detail(cause));
        };

        channel.addShutdownListener(wrapper);

        LOG.info("ShutdownListener created for channel {}", channelInfo);

        return wrapper;
    }


    private static final ILogger LOG = Log4jLogger.build(RabbitMQListenerUtils.class);
    private static final String ERROR_STR = "<error>";

    /**
     * Works like addShutdownListener, but for messages the broker hands back as unroutable; again
     * the returned wrapper is the registered instance.
     */
    public static ReturnListener addReturnListener(Channel channel, String queueName, ReturnListener listener) {
        String channelInfo = getChannelInfo(channel, queueName);
        ReturnListener wrapper = (replyCode, replyText, exchange, routingKey, properties, body) -> {
            listener.handleReturn(replyCode, replyText, exchange, routingKey, properties, body);

            LOG.error("Channel {} could not send Event: Reply code :{} replyText : {} Exchange name : {} Routing name : {}",
                    channelInfo,
                    replyCode,
                    replyText,
                    exchange,
                    routingKey);
        };

        channel.addReturnListener(wrapper);

        LOG.info("ReturnListener created for channel {}", channelInfo);

        return wrapper;
    }

    public static String getChannelInfo(Channel channel,String queueName) {
        try {
            // A null channel yields the literal "null", and any exception while reading the
            // connection or channel number yields "<error>"; e.g. channel 3 on queue orders gives
            // "connection:..., channelNumber:3, queueName:orders".
            return channel == null ? "null" :
                    String.format("connection:%s, channelNumber:%s, queueName:%s",
                    getConnectionInfo(channel.getConnection()),
                    channel.getChannelNumber(),
                    queueName);
        } catch (Exception e) {
            LOG.warn("Failed to get info for channel: " + e.getMessage());
            return ERROR_STR;
        }
    }

    public static String getChannelInfo(Channel channel) {
        try {
            return channel == null ? "null" :
                    String.format("connection:%s, channelNumber:%s",
                            getConnectionInfo(channel.getConnection()),
                            channel.getChannelNumber());
        } catch (Exception e) {
            LOG.warn("Failed to get info for channel: {}", e);
            return ERROR_STR;
        }
    }

    public static String getConnectionInfo(com.rabbitmq.client.Connection connection) {
        if (connection != null) {
            try {
                AMQConnection amqConnection = null;
                // An autorecovering connection is unwrapped to its current delegate because only
                // AMQConnection exposes getAddress and getLocalPort; any other type falls back to
                // toString.
                if (connection instanceof AutorecoveringConnection) {
                    amqConnection = ((AutorecoveringConnection)connection).getDelegate();
                } else if (connection instanceof AMQConnection) {
                    amqConnection = (AMQConnection)connection;
                }
                // connection.getClass() prints as "class <name>", so the output reads like "class
                // ...AutorecoveringConnection: <address> localPort: 50123".
                return amqConnection == null ? connection.toString() :
                        connection.getClass() + ": "+ amqConnection.getAddress()+" localPort: " +amqConnection.getLocalPort();
            } catch (Exception e) {
                LOG.warn("Failed to get connection info: {}", e);
                return ERROR_STR;
            }

        }

        return "null";
    }
    /**
     * Returns an empty string for a null cause; otherwise it appends the reason, the message and
     * both flags, and adds the nested cause's message only when there is one.
     */
    public static String detail(ShutdownSignalException cause) {
        StringBuilder buf = new StringBuilder();

        if (cause != null) {
            buf.append(" Reason:").append(cause.getReason());
            buf.append(" Message:").append(cause.getLocalizedMessage());
            buf.append(" appInitiated:").append(cause.isInitiatedByApplication());
            buf.append(" hardError:").append(cause.isHardError());
            if (cause.getCause() != null) {
                buf.append(" Cause:").append(cause.getCause().getMessage());
            }
        }
        return buf.toString();
    }
}
