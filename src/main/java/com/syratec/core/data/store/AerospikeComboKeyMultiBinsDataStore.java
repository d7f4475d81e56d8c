/*
 * Store for values addressed by two string keys, where each value is a map of named entries, with
 * every call forwarded to an AerospikeMultiBinsConnector. The store's name is the connector's set
 * name, and after injection init picks the strategy that reads everything under a single first
 * key. Each operation checks its keys for null, traces its arguments and result, and turns any
 * AerospikeException into F9RuntimeException, so callers see one unchecked failure type.
 */
package com.syratec.core.data.store;

import com.aerospike.client.AerospikeException;
import com.syratec.core.data.IComboKeyMultiEntriesDataStore;
import com.syratec.core.data.store.connector.AerospikeMultiBinsConnector;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

/**
 * Stores key (String) - value (map) pairs where map's key and value can be of almost any class
 *
 */
public class AerospikeComboKeyMultiBinsDataStore implements IComboKeyMultiEntriesDataStore{

    private static final ILogger LOG = Log4jLogger.build(AerospikeComboKeyMultiBinsDataStore.class);

    @Resource(name = "entityUtil")
    private EntityUtil entityUtil;

    private final AerospikeMultiBinsConnector connector;
    private final String name;
    private final String defaultGetAllStrategy;
    /**
     * Assigned only in init, so get(key1) depends on the bean having gone through
     * post-construction; before that this field is null.
     */
    private IAerospikeGetAllStrategy<Map<String, Object>> getAllStrategy;

    public AerospikeComboKeyMultiBinsDataStore(final AerospikeMultiBinsConnector connector){
        // An empty default strategy name is passed to AerospikeGetAllStrategyProvider as is when
        // no property overrides it.
        this(connector, "");
    }
    public AerospikeComboKeyMultiBinsDataStore(final AerospikeMultiBinsConnector connector, final String defaultGetAllStrategy){
        this.name = connector.getSetName();
        this.connector = connector;
        this.defaultGetAllStrategy = defaultGetAllStrategy;
    }

    @PostConstruct
    private void init(){
        LOG.trace("init()");
        // Reads a property named after the set, for example a set called orders reads
        // orders.getAllStrategy, falling back to the constructor's default; entityUtil must
        // already be injected, which running as a post-construct step ensures.
        String actualGetAllStrategy = entityUtil.getProperty(name + ".getAllStrategy", defaultGetAllStrategy);
        this.getAllStrategy = AerospikeGetAllStrategyProvider.get(actualGetAllStrategy);
        LOG.traceExit("init returns", null);
    }

    @Override
    public boolean put(final String key1, final String key2, final Map<String, Object> entries) {
        LOG.trace("put(key1='<>', key2='<>', entries='[]')", key1, key2, entries);
        checkKeys(key1, key2);
        try {
            // Returns the connector's boolean for the write; an AerospikeException is logged and
            // rethrown wrapped, never turned into false.
            return LOG.traceExit("put returns '<>'", connector.put(key1, key2, entries));
        } catch (final AerospikeException ae){
            LOG.catching(ae);
            throw new F9RuntimeException(ae);
        }
    }
    @Override
    public Map<String, Object> get(final String key1, final String key2, final Set<String> entries) {
        LOG.trace("get(key1='<>', key2='<>', entries='[]')", key1, key2, entries);
        checkKeys(key1, key2);
        try {
            return LOG.traceExit("get returns '<>'", connector.get(key1, key2, entries));
        } catch (final AerospikeException ae){
            LOG.catching(ae);
            throw new F9RuntimeException(ae);
        }
    }
    @Override
    public Map<String, Object> get(final String key1, final String key2){
        LOG.trace("get(key1='<>', key2='<>')", key1, key2);
        checkKeys(key1, key2);
        try {
            return LOG.traceExit("get returns '<>'", connector.get(key1, key2));
        } catch (final AerospikeException ae){
            LOG.catching(ae);
            throw new F9RuntimeException(ae);
        }
    }
    @Override
    public Map<String, Map<String, Object>> get(final String key1){
        LOG.trace("get(key1='<>')", key1);
        checkKey(key1);
        try {
            // Unlike the other reads this goes through the configured strategy, which receives the
            // store name, the connector and key1 and returns a map of entry maps.
            return LOG.traceExit("get returns '<>'", getAllStrategy.getAll(getName(), connector, key1));
        } catch (final AerospikeException ae){
            LOG.catching(ae);
            throw new F9RuntimeException(ae);
        }
    }

    @Override
    public boolean remove(final String key1, final String key2, final Set<String> entries) {
        LOG.trace("remove(key1='<>', key2='<>', entries='[]')", key1, key2, entries);
        checkKeys(key1, key2);
        try {
            // The three remove overloads narrow by argument: listed entries under a key pair, a
            // whole key pair, or a first key alone; each returns the connector's boolean result.
            return LOG.traceExit("remove returns '<>'", connector.remove(key1, key2, entries));
        } catch (final AerospikeException ae){
            LOG.catching(ae);
            throw new F9RuntimeException(ae);
        }
    }


    @Override
    public boolean remove(final String key1, final String key2){
        LOG.trace("remove(key1='<>', key2='<>')", key1, key2);
        checkKeys(key1, key2);
        try {
            return LOG.traceExit("remove returns '<>'", connector.remove(key1, key2));
        } catch (final AerospikeException ae){
            LOG.catching(ae);
            throw new F9RuntimeException(ae);
        }
    }
    @Override
    public boolean remove(final String key1){
        LOG.trace("remove(key1='<>')", key1);
        checkKey(key1);
        try {
            return LOG.traceExit("remove returns '<>'", connector.remove(key1));
        } catch (final AerospikeException ae){
            LOG.catching(ae);
            throw new F9RuntimeException(ae);
        }
    }
    @Override
    public String getName() {
        LOG.trace("getName()");
        return LOG.traceExit("getName returns '<>'", name);
    }

    private void checkKeys(final String key1, final String key2) {
        LOG.trace("checkKeys(key1='<>', key2='<>')", key1, key2);
        if(key1 == null || key2 == null){
            // Names which key was null, for example key1 "a" and key2 null gives "keys can't be
            // null. key1: a, key2: null".
            throw new F9RuntimeException("keys can't be null. key1: " +
                    (key1 == null ? "null" : key1) + ", key2: " +
                    (key2 == null ? "null" : key2));
        }
        LOG.traceExit("checkKeys returns", null);
    }

    private void checkKey(final String key1) {
        LOG.trace("checkKey(key1='<>')", key1);
        // Only null is rejected; an empty string passes through to the connector.
        if(key1 == null){
            throw new F9RuntimeException("key can't be null.");
        }
        LOG.traceExit("checkKey returns", null);
    }
}
