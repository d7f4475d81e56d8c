/*
 * Lists the two connection-use strategies a RabbitMQListenerType can carry.
 */
package com.syratec.svc.base.rabbitmq;

public enum RabbitMQConnectionUseStrategy {
    ROUND_ROBIN,
    CONSISTENT_HASH
}
