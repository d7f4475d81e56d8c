package com.syratec.core.common;

import com.google.common.hash.HashFunction;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Places each node numberOfReplicas times on a hash ring; a key goes to the first node at or
 * after the key's own hash, wrapping round to the start of the ring.
 *
 * @param <T> node type
 * @param <K> key type
 */
public class ConsistentHash<T, K> {

    private final HashFunction hashFunction;
    private final SortedMap<Long, T> circle = new TreeMap<>();

    public ConsistentHash(HashFunction hashFunction, int numberOfReplicas, Collection<T> nodes) {
        this.hashFunction = hashFunction;
        for (T node : nodes) {
            for (int i = 0; i < numberOfReplicas; i++) {
                circle.put(hash(node.toString() + i), node);
            }
        }
    }

    /**
     * Null when the ring holds no node.
     */
    public T getNode(K key) {
        if (circle.isEmpty()) {
            return null;
        }
        long hash = hash(String.valueOf(key));
        SortedMap<Long, T> tail = circle.tailMap(hash);
        Map.Entry<Long, T> entry = tail.isEmpty() ? null : tail.entrySet().iterator().next();
        return entry != null ? entry.getValue() : circle.get(circle.firstKey());
    }

    private long hash(String value) {
        return hashFunction.hashString(value, StandardCharsets.UTF_8).asLong();
    }
}
