package com.syratec.svc.base.rabbitmq;

/**
 * Mark classes that are using rabbitmq and need their rabbitmq resources initialized.
 */
public interface IRabbitMQResourceInitializer {

    /**
     * Initializes the rabbitmq resources.
     *
     * @return true if the resources were created
     */
    boolean rmqInit();

    /**
     * Should be overridden if retry of init should be disabled.
     *
     * @return true by default if we can retry.
     */
    default boolean canRetry() {
        // Retrying is opt-out. An implementation returns false when a failed rmqInit should not be
        // tried again.
        return true;
    }
}
