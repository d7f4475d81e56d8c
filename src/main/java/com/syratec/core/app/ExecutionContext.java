/*
 * Keeps a per-thread map of named values for the current execution, created lazily on first access
 * and dropped by clearContext. Callers store arbitrary values in it, count how often an execution
 * point is reached, and track named locks kept in the same map under a reserved key. The map is a
 * ConcurrentHashMap, so null keys and null values cannot be stored.
 */
package com.syratec.core.app;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ExecutionContext {
    public static final String KEY_CACHED_RMI_CALLS = "KEY_CACHED_RMI_RESULTS";
    private static final String CONTEXT_LOCKS = "CONTEXT_LOCKS";
    private static final ThreadLocal<Map<String, Object>> contextHolder = new ThreadLocal<>();

    public static Map<String, Object> getContext() {
        if (contextHolder.get() == null) {
            // Created on demand, so after clearContext the next access starts with an empty map.
            contextHolder.set(new ConcurrentHashMap<>());
        }
        return contextHolder.get();
    }

    public static Object get(String key) {
        Map<String, Object> context = getContext();
        if (context != null) {
            return context.get(key);
        }
        return null;
    }

    public static Object get(String key, Object defaultValue) {
        Map<String, Object> context = getContext();
        Object value = null;
        if (context != null) {
            value = context.get(key);
        }
        return value != null ? value : defaultValue;
    }

    public static boolean put(String key, Object value) {
        Map<String, Object> context = getContext();
        // Returns true only when an existing value was replaced; a fresh insert returns false, and
        // a null value is skipped and returns false.
        return context != null && value != null && context.put(key, value) != null;
    }

    public static void clearContext() {
        // Drops the whole map with its locks and counters, while clearContext(key) removes one
        // entry and does nothing when no map exists.
        contextHolder.set(null);
    }

    public static void clearContext(String key) {
        if (key == null || contextHolder.get() == null) {
            return;
        }
        contextHolder.get().remove(key);
    }

    public static int executionCount() {
        return executionCount(null);
    }

    /**
     * The first call for a point stores 0 and returns 0, and each later call adds one, so the
     * third call returns 2. Null and empty names share the key _NULL_.
     */
    public static int executionCount(String executionPoint) {
        if (executionPoint == null || executionPoint.isEmpty()) {
            executionPoint = "_NULL_";
        }
        Object obj = get(executionPoint);
        if (obj == null) {
            put(executionPoint, 0);
            return 0;
        }
        // Counters share the map with other values, so an execution-point key must hold only an
        // Integer.
        Integer counter = (Integer) obj;
        counter++;
        put(executionPoint, counter);
        return counter;
    }

    /**
     * Compare input value with value stored in context by given key
     *
     * @param key   of value to be compared
     * @param value object to check
     * @return true if context contain value for given key and value in key equals to input value
     */
    public static boolean hasValue(String key, Object value) {
        if (key == null) {
            return false;
        }
        Map<String, Object> context = getContext();
        if (context == null || context.isEmpty()) {
            return false;
        }
        Object storedValue = context.get(key);
        // A null argument matches a missing key, but an empty map returns false first, so
        // hasValue(k, null) on an empty context is false.
        if (value == null && storedValue == null) {
            return true;
        } else {
            return value != null && value.equals(storedValue);
        }
    }

    public static Set<String> getLocks() {
        Set<String> result = null;
        Map<String, Object> context = getContext();
        if (context != null && !context.isEmpty()) {
            // Returns null, not an empty set, when no lock was ever added or the context is empty.
            result = (Set<String>) context.get(CONTEXT_LOCKS);
        }
        return result;
    }

    public static boolean hasLock(String lock) {
        Map<String, Object> context = getContext();
        if (context == null || context.isEmpty()) {
            return false;
        }
        Set<String> locks = (Set<String>) context.get(CONTEXT_LOCKS);
        return locks != null && locks.contains(lock);
    }

    public static void addLock(String lock) {
        Map<String, Object> context = getContext();
        if (context != null) {
            Set<String> locks = (Set<String>) context.get(CONTEXT_LOCKS);
            if (locks == null) {
                // The concurrent lock set is created on the first add; repeated adds of one name
                // keep a single entry, so one removeLock clears it.
                locks = ConcurrentHashMap.newKeySet();
                context.put(CONTEXT_LOCKS, locks);
            }
            locks.add(lock);
        }
    }

    public static void removeLock(String lock) {
        Map<String, Object> context = getContext();
        if (context != null) {
            Set<String> locks = (Set<String>) context.get(CONTEXT_LOCKS);
            if (locks == null) {
                return;
            }
            locks.remove(lock);
        }
    }
}
