package com.syratec.svc.base.rabbitmq;

import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.impl.recovery.AutorecoveringChannel;

/**
 * The recovery listener will listen for recovery of the channels {@link Recoverable}<br />
 */
public class ChannelRecoveryListener implements RecoveryListener
{
    private static final ILogger LOG = Log4jLogger.build(ChannelRecoveryListener.class);

    private final String channelInfo;
    private final Runnable onChannelRecovered;
    private final String componentName;

    /**
     * The two-argument form uses "FDM" as the component name in log lines and registers no
     * recovery callback.
     */
    public ChannelRecoveryListener(AutorecoveringChannel channel, String queueName)
    {
        this("FDM", channel, queueName);
    }

    /**
     * @param componentName - ShortComponent name for logging
     * @param channel       - AutorecoveringChannel
     * @param queueName     - queueName <br/>
     *                      calls 4 param constructor
     */
    public ChannelRecoveryListener(String componentName, AutorecoveringChannel channel, String queueName)
    {
        this(componentName, channel, queueName, null);
    }

    /**
     * @param componentName     - ShortComponent name for logging
     * @param channel           - AutorecoveringChannel
     * @param queueName         - queueName
     * @param onChannelRecovered - function that should be executed when the channel will be recovered
     */
    public ChannelRecoveryListener(String componentName, AutorecoveringChannel channel, String queueName, Runnable onChannelRecovered)
    {
        // Channel info is computed once here, so log lines after a recovery still show the channel
        // and queue as they were when the listener was created.
        this.channelInfo = RabbitMQListenerUtils.getChannelInfo(channel, queueName);
        this.componentName = componentName;
        this.onChannelRecovered = onChannelRecovered;
        LOG.info("{}: RecoveryListener was created: {}", componentName, this.channelInfo);
    }

    @Override
    public void handleRecovery(Recoverable recoverable)
    {
        // The callback runs for any Recoverable passed in, not only channels. It runs before the
        // completion log line, so an exception from it skips that line.
        if (onChannelRecovered != null)
        {
            onChannelRecovered.run();
        }
        // Recoveries of other Recoverable types still run the callback but are not logged.
        if (recoverable instanceof Channel)
        {
            LOG.info("{}: Channel recovery was completed: {}", componentName, channelInfo);
        }
    }

    @Override
    public void handleRecoveryStarted(Recoverable recoverable)
    {
        if (recoverable instanceof Channel)
        {
            LOG.info("{}: Channel recovery was started: {}", componentName, channelInfo);
        }
    }

}
