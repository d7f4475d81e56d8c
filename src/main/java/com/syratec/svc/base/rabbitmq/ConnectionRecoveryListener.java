/*
 * Logs the start and end of automatic recovery for one RabbitMQ connection, keyed by the
 * connection's identity hash code; recovery events from objects that are not a Connection are
 * ignored.
 */
package com.syratec.svc.base.rabbitmq;

import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;

public class ConnectionRecoveryListener implements RecoveryListener
{
    /**
     * @param connection AutorecoveringConnection
     */
    public ConnectionRecoveryListener(Connection connection)
    {
        // System.identityHashCode gives a per-object number for telling connections apart in the
        // logs, but two connections are not guaranteed to get different values.
        this.connectionId = System.identityHashCode(connection);
        LOG.info("RecoveryListener for RabbitMQ connection:" + "{} was created.", this.connectionId);
    }

    @Override
    public void handleRecovery(Recoverable recoverable)
    {
        if (recoverable instanceof Connection)
        {
            LOG.info("Connection: {} recovery was completed", this.connectionId);
        }
    }

    @Override
    public void handleRecoveryStarted(Recoverable recoverable)
    {
        if (recoverable instanceof Connection)
        {
            LOG.info("Connection: {} recovery was started", this.connectionId);
        }
    }

    private static final ILogger LOG = Log4jLogger.build(ConnectionRecoveryListener.class);

    private int connectionId;
}
