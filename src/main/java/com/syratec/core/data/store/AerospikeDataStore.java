/*
 * Key-value store over an AerospikeConnector, supporting single keys with an optional loader
 * fallback, pairs of string keys, TTL resets and batched reads. The connector also serves as the
 * store's configuration, so setting it sets the TTL, the reset-on-get flag and, when unset, the
 * name. Single-key and combo puts wrap AerospikeException in F9RuntimeException, while reads,
 * removes and TTL resets log it and return null or false. Most operations reject null keys with
 * F9RuntimeException before any call.
 */
package com.syratec.core.data.store;

import com.aerospike.client.AerospikeException;
import com.syratec.core.data.DataStoreManager;
import com.syratec.core.data.IComboKeyDataStore;
import com.syratec.core.data.IDataLoader;
import com.syratec.core.data.store.connector.AerospikeConnector;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Aerospike data store implementation which uses a connector to communicate with aerospike.
 *
 *
 *
 */

public class AerospikeDataStore extends AbstractDataStore implements IComboKeyDataStore {
    private static final ILogger LOG = Log4jLogger.build(AerospikeDataStore.class);

    private static final String KEY_CANT_BE_NULL = "key can't be null";
    // for batch get limit max batch size to thousand
    public static final int MAX_BATCH_SIZE = 1000;

    private AerospikeConnector aeroConnector;
    /**
     * Only the full constructor assigns it, and only getAll reads it.
     */
    private IAerospikeGetAllStrategy<Object> getAllStrategy;

    /**
     * Leaves every field to the setters and does not register with the manager, unlike the full
     * constructor.
     */
    public AerospikeDataStore() {

    }

    /**
     * initializing data store with provided configuration.
     *
     * @param name
     * @param aeroConnector
     * @param keyType
     * @param dataStoreManager
     * @param loader
     * @param getAllStrategy
     */
    public AerospikeDataStore(final String name, final AerospikeConnector aeroConnector, final Class<?> keyType, final DataStoreManager dataStoreManager,
                              final IDataLoader loader, final IAerospikeGetAllStrategy<Object> getAllStrategy) {
        LOG.info("AerospikeDataStore.init: name={}", name);
        this.getAllStrategy = getAllStrategy;
        // Setting the name before the connector lets an explicit name win, while a null or empty
        // one is replaced by the connector's name during setAeroConnector.
        setName(name);
        setAeroConnector(aeroConnector);
        setKeyType(keyType);
        setDataStoreManager(dataStoreManager);
        setLoader(loader);

        // add this ds to the data store manager so that configuration, jmx can find it
        addToManager();

    }

    /* (non-Javadoc)
     * @see com.syratec.core.data.store.IDataStore#put(java.lang.Object, java.lang.Object)
     */
    @Override
    public boolean put(final Object key, final Object value) {
        LOG.trace("put(key='<>', value='[]')", key, value);
        // Delegates with onlyCreate false, so an existing key may be overwritten.
        return LOG.traceExit("put returns '<>'",put(key, value, false));
    }

    /**
     * create object in aerospike.
     *
     * @param key
     * @param value
     * @param onlyCreate shows that this is create event and aerospike should avoid update existing key.
     *                   In error scenario throws <code>KeyExistsErrorException</code>
     * @return
     */
    @Override
    public boolean put(final Object key, final Object value, final boolean onlyCreate) {

        LOG.trace("put(key='<>', value='[]', onlyCreate='<>')", key, value, onlyCreate);

        boolean res = false;
        // Null keys are rejected before the connector is reached; a null value is passed on as is.
        if (key == null) {
            throw new F9RuntimeException(KEY_CANT_BE_NULL);
        }
        try {

            res = aeroConnector.put(key, value, null, onlyCreate);
            return LOG.traceExit("put returns '<>'", res);
        } catch (final AerospikeException ae) {
            LOG.catching(ae);
            throw new F9RuntimeException(ae);
        }
    }

    @Override
    public Object get(final Object key) {
        LOG.trace("get(key='<>')", key);
        return LOG.traceExit("get returns '[]'",get(key, true));
    }

    protected Object get(final Object key, final boolean useLoader) {

        LOG.trace("get(key='<>', useLoader='<>')", key, useLoader);

        Object obj = null;
        if (key == null) {
            throw new F9RuntimeException(KEY_CANT_BE_NULL);
        }
        try {
            obj = aeroConnector.get(key);
            // The loader is consulted only when the stored value is missing, useLoader is true and
            // a loader is set; its result is returned but not written to Aerospike here.
            if (useLoader && (obj == null) && (getLoader() != null)) {
                obj = getLoader().load(key);
            }

        } catch (final AerospikeException ae) {
            // An AerospikeException from the connector or the loader is logged and the method
            // returns null instead of propagating.
            LOG.catching(ae);
        }
        return LOG.traceExit("get returns '[]'",obj);
    }

    @Override
    public Object remove(final Object key) {
        LOG.trace("remove(key='<>')", key);
        Object obj = null;
        try {
            // Reads the current value without the loader so it can be returned; a failure here,
            // for example while deserializing, only loses that value and the delete still runs.
            obj = get(key, false);
        } catch (final Exception e) {
            LOG.warn("Exception deserializing object. Ignoring this error and continuing to remove: {}", new Object[]{e});
        }
        try {
            // The old value is returned only when the connector reports a delete; a false result
            // or an AerospikeException gives null, so null alone does not show the key was absent.
            if (aeroConnector.remove(key)) {
                return LOG.traceExit("remove returns '[]'",obj);
            }
        } catch (final AerospikeException ae) {
            LOG.catching(ae);
        }
        return LOG.traceExit("remove returns '[]'",null);
    }

    public AerospikeConnector getAeroConnector() {
        LOG.trace("getAeroConnector()");
        return LOG.traceExit("getAeroConnector returns '[]'",aeroConnector);
    }

    public void setAeroConnector(final AerospikeConnector aeroConnector) {
        LOG.trace("setAeroConnector(aeroConnector='<>')", aeroConnector);
        this.aeroConnector = aeroConnector;
        // read some of the configuration details from the aerospike connector to keep things simple to configure
        if (aeroConnector != null) {
            // Copies the connector's TTL, reset-on-get flag and, if the name is still empty, its
            // name.
            setDataStoreConfiguration(aeroConnector);
        }
        LOG.traceExit("setAeroConnector returns", null);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("AerospikeDataStore");
        builder.append(" name:").append(getName());
        // for testing there might be dummy connector passed null so wouldn't break here
        if (aeroConnector != null) {
            // Missing value or key types print as null.
            builder.append(",valueType:").append((aeroConnector.getValueType() != null) ? aeroConnector.getValueType().getName() : " null");
            builder.append(",keyType:").append((getKeyType() != null) ? getKeyType().getName() : "null");
        } else {
            builder.append(" aeroConnector is null.");
        }
        return builder.toString();
    }

    @Override
    public boolean put(final String key1, final String key2, final Object value) {
        LOG.trace("put(key1='<>', key2='<>', value='[]')", key1, key2, value);

        // Unlike the single-key put, a null value is rejected here too.
        if (key1 == null || key2 == null || value == null) {
            throw new F9RuntimeException("Can't store empty key or value");
        }
        try {
            // Deletes any existing entry for the pair first, ignoring an AerospikeException such
            // as when nothing exists yet, then writes the new value.
            aeroConnector.remove(key1, key2);
        } catch (final AerospikeException ae) {
            // allow to pass even on key does not exist
        }
        try {
            final boolean result = aeroConnector.put(key1, key2, value);
            return LOG.traceExit("put returns '<>'",result);
        } catch (final AerospikeException ae) {
            LOG.catching(ae);
            throw new F9RuntimeException(ae);
        }
    }

    @Override
    public Object get(final String key1, final String key2) {
        LOG.trace("get(key1='<>', key2='<>')", key1, key2);
       
        if (key1 == null || key2 == null) {
            throw new F9RuntimeException("Can't get value for empty keys");
        }
        try {
            return LOG.traceExit("get returns '[]'",aeroConnector.get(key1, key2));
        } catch (final AerospikeException ae) {
            LOG.catching(ae);
            return LOG.traceExit("get returns '[]'", null);
        }
    }

    /**
     * Return current combination of key values to all bins
     *
     */
    @Override
    public Map<String, Object> getAll(final String key1) {
        LOG.trace("getAll(key1='<>')", key1);
        if (key1 == null) {
            throw new F9RuntimeException("Can't get all values for empty key");
        }
        try {
            // Delegates to the get-all strategy with the store name, the connector and key1; an
            // AerospikeException gives null.
            return LOG.traceExit("getAll returns '[]'",getAllStrategy.getAll(getName(), aeroConnector, key1));
        } catch (final AerospikeException ae) {
            LOG.catching(ae);
            return LOG.traceExit("getAll returns '[]'",null);
        }
    }

    @Override
    public boolean remove(final String key1, final String key2) {
        LOG.trace("remove(key1='<>', key2='<>')", key1, key2);
        
        if (key1 == null || key2 == null) {
            throw new F9RuntimeException("Can't remove empty keys");
        }
        try {
            return LOG.traceExit("remove returns '<>'",aeroConnector.remove(key1, key2));
        } catch (final AerospikeException ae) {
            LOG.catching(ae);
            return LOG.traceExit("remove returns '<>'",false);
        }
    }

    @Override
    public boolean removeAll(final String key1) {
        LOG.trace("removeAll(key1='<>')", key1);
        if (key1 == null) {
            throw new F9RuntimeException("Can't remove empty key");
        }
        try {
            // Removes everything stored under key1 through the connector's combo-key delete.
            return LOG.traceExit("removeAll returns '<>'",aeroConnector.removeComboKey(key1));
        } catch (final AerospikeException ae) {
            LOG.catching(ae);
            return LOG.traceExit("removeAll returns '<>'",false);
        }
    }
    
    @Override
    public boolean resetTtl(final String key1, final String key2) {
        LOG.trace("resetTtl(key1='<>', key2='<>')", key1, key2);
        // Uses isBlank, so empty or whitespace-only keys are rejected here, while the other pair
        // methods reject only null.
        if (StringUtils.isBlank(key1) || StringUtils.isBlank(key2)) {
            throw new F9RuntimeException("Can't update ttl with empty keys");
        }
        try {
            return LOG.traceExit("resetTtl returns '<>'",aeroConnector.resetTtl(key1, key2));
        } catch (final AerospikeException ae) {
            LOG.catching(ae);
            return LOG.traceExit("resetTtl returns '<>'",false);
        }
    }

    /**
     * collection of objects which is returned for input params
     * @param <K> collection item type
     * @param <V> interested object type
     * @param keys
     * @return map of key to object for consumer to iterate
     */

    @Override
    public <K, V> Map<K, V> getBatch(final Collection<K> keys) {
        LOG.trace("getBatch(keys='<>')",keys);
        // Every key is checked before any request, so one null key fails the whole call with no
        // partial read.
        for (final K key : keys) {
            if (key == null) {
                throw new F9RuntimeException(KEY_CANT_BE_NULL);
            }
        }
        final Map<K, V> res = new HashMap<>();
        // Reads in chunks of at most MAX_BATCH_SIZE; for example 2500 keys become requests of
        // 1000, 1000 and 500. A chunk that fails is logged and its keys are left out of the
        // result, so an absent key may mean either no record or a failed chunk.
        doInChunks(keys, MAX_BATCH_SIZE, subKeys -> {
            try {
                res.putAll(aeroConnector.getBatch(subKeys));
            } catch (final AerospikeException ae) {
                LOG.catching(ae);
            }
        });

        return LOG.traceExit("getBatch returns '<>'",res);
    }

    static <K> void doInChunks(final Collection<K> keys, final int maxBatchSize, final Consumer<List<K>> consumer) {
        LOG.trace("doInChunks(keys='<>', maxBatchSize='<>', consumer='<>')", keys, maxBatchSize, consumer);
        final AtomicInteger counter = new AtomicInteger(0);
        // Each key takes the next counter value and is grouped by that value divided by
        // maxBatchSize, so positions 0 to 999 fall in group 0 and 1000 to 1999 in group 1; this
        // relies on the stream being sequential. Groups are collected into a map first, so chunks
        // reach the consumer in that map's iteration order.
        keys.stream()
                .collect(Collectors.groupingBy(s -> counter.getAndIncrement() / maxBatchSize))
                .forEach((d, subList) -> consumer.accept(subList));
        LOG.traceExit("doInChunks returns", null);
    }

}
