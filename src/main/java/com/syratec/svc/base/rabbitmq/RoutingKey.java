package com.syratec.svc.base.rabbitmq;

/**
 * The class RoutingKey contains all routing key utility methods for
 * RabbitMQ.
 */

public final class RoutingKey {

    /**
     * Evaluates to "host{ANY}".
     */
    public static final String ANY_HOST_ROUTING_KEY = buildRouitingKey(null);

    /**
     * Default constructor.
     */
    private RoutingKey() {
    }

    /**
     * Builds the routing key for an organization, or the any-host key when none is given.
     * @param orgId organization id
     *
     * @return appropriate routing key
     */
    public static String buildRouitingKey(Long orgId) {
        // For example, orgId 42 gives "host{org-id=42}".
        return String.format("host{%1$s}", orgId == null ? "ANY" : "org-id=" + orgId);
    }
}
