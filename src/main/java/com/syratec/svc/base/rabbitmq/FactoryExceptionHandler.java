/*
 * Implements the RabbitMQ client's ExceptionHandler so that each failure callback for connections,
 * channels, consumers, listeners and topology recovery is logged as a warning and not rethrown.
 * Every callback turns its connection or channel into a description through RabbitMQListenerUtils
 * and passes that, with the throwable, to one shared static logger. No callback changes any state.
 */
package com.syratec.svc.base.rabbitmq;

import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.ExceptionHandler;
import com.rabbitmq.client.TopologyRecoveryException;

/**
 * Package-private, so it can be referenced only from classes in this package.
 */
class FactoryExceptionHandler implements ExceptionHandler {

    @Override
    public void handleBlockedListenerException(Connection connection, Throwable throwable) {
        LOG.warn("handleBlockedListenerException {}, exception:{}", new Object[]{RabbitMQListenerUtils.getConnectionInfo(connection), throwable});
    }

    @Override
    public void handleChannelRecoveryException(Channel channel, Throwable throwable) {
        LOG.warn("handleChannelRecoveryException {}, exception:{}", new Object[]{RabbitMQListenerUtils.getChannelInfo(channel), throwable});
    }

    @Override
    public void handleConfirmListenerException(Channel channel, Throwable throwable) {
        LOG.warn("handleConfirmListenerException {}, exception:{}", new Object[]{RabbitMQListenerUtils.getChannelInfo(channel), throwable});
    }

    @Override
    public void handleConnectionRecoveryException(Connection connection, Throwable throwable) {
        LOG.warn("handleConnectionRecoveryException {}, exception:{}", new Object[]{RabbitMQListenerUtils.getConnectionInfo(connection), throwable});
    }

    @Override
    public void handleConsumerException(Channel channel, Throwable throwable, Consumer consumer, String consumerTag, String methodName) {
        // Besides the channel and throwable, this also logs the consumer object, its tag and the
        // name of the consumer method that failed, which identifies the failing delivery callback.
        LOG.warn("handleConsumerException {}, exception:{}, Consumer:{}, consumerTag:{}, methodName:{}", new Object[]{RabbitMQListenerUtils.getChannelInfo(channel), throwable, consumer, consumerTag, methodName});
    }

    @Override
    public void handleReturnListenerException(Channel channel, Throwable throwable) {
        LOG.warn("handleReturnListenerException {}, exception:{}", new Object[]{RabbitMQListenerUtils.getChannelInfo(channel), throwable});
    }

    @Override
    public void handleTopologyRecoveryException(Connection connection, Channel channel, TopologyRecoveryException exception) {
        // Topology recovery receives both a connection and a channel, so both descriptions are
        // logged ahead of the exception.
        LOG.warn("handleTopologyRecoveryException {}, {}, exception:{}", new Object[]{RabbitMQListenerUtils.getConnectionInfo(connection), RabbitMQListenerUtils.getChannelInfo(channel), exception});
    }

    @Override
    public void handleUnexpectedConnectionDriverException(Connection connection, Throwable throwable) {
        LOG.warn("handleUnexpectedConnectionDriverException {}, exception:{}", new Object[]{RabbitMQListenerUtils.getConnectionInfo(connection), throwable});
    }

    /**
     * Declared after the methods, but as a static field it is initialized when the class loads,
     * before any callback can run.
     */
    private static final ILogger LOG = Log4jLogger.build(FactoryExceptionHandler.class);

}
