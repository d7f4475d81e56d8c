/*
 * Holds a connection pool's state as four maps and exposes each through a getter with no logic of
 * its own. The maps are a config map from listener type to listener type, round-robin strategies
 * and consistent hashes keyed by string, and connection lists per listener type. The getters
 * return the live maps, not copies, so a change made through one is seen by every holder of the
 * pool.
 */
package com.syratec.svc.base.rabbitmq;

import com.syratec.core.common.ConsistentHash;
import com.syratec.core.common.RoundRobinStrategy;
import com.rabbitmq.client.Connection;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class RabbitMQConnectionPool {

    /**
     * Unlike the other three maps, this EnumMap is not thread-safe.
     */
    private final Map<RabbitMQListenerType, RabbitMQListenerType> config = new EnumMap<>(RabbitMQListenerType.class);
    private final ConcurrentHashMap<String, RoundRobinStrategy> roundRobins = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ConsistentHash<Integer, Object>> consistentHashes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<RabbitMQListenerType, List<Connection>> connectionMap = new ConcurrentHashMap<>();

    public Map<RabbitMQListenerType, RabbitMQListenerType> getConfig() {
        return config;
    }

    public ConcurrentMap<String, RoundRobinStrategy> getRoundRobins() {
        return roundRobins;
    }

    public ConcurrentMap<String, ConsistentHash<Integer, Object>> getConsistentHashes() {
        return consistentHashes;
    }

    public ConcurrentMap<RabbitMQListenerType, List<Connection>> getConnectionMap() {
        return connectionMap;
    }

}
