/*
 * Helpers over an Aerospike client for building keys, touching TTLs, deleting and reading headers,
 * plus a polling lock built on a data store's create-only put. AerospikeHelper holds the client,
 * serializer, namespace and a write policy carrying the TTL. AerospikeStoreHelper takes those from
 * a store whose configuration is an AerospikeConnector, then sends removes, touches and header
 * reads straight to the client while put goes through the store. getAerospikeLock and
 * removeAerospikeLock are used as a pair on the same store and key.
 */
package com.syratec.core.data;

import com.aerospike.client.AerospikeException;
import com.aerospike.client.IAerospikeClient;
import com.aerospike.client.Key;
import com.aerospike.client.Record;
import com.aerospike.client.policy.WritePolicy;
import com.syratec.core.data.exception.KeyExistsErrorException;
import com.syratec.core.data.store.connector.AeroClient;
import com.syratec.core.data.store.connector.AerospikeConnector;
import com.syratec.svc.base.serialize.ISerializer;
import com.syratec.svc.base.serialize.KryoSerializer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utils is a primitive helper to reduce boilerplate over aerospikes client.
 */
public class Utils {
    private static final Logger LOGGER = LogManager.getLogger(Utils.class.getName());

    public static class AerospikeHelper {
        private IAerospikeClient client;
        private String namespace;
        private WritePolicy policy;
        private ISerializer serializer;

        // namespace represents db, ttlSeconds is the expiration used for touch
        public AerospikeHelper(final IAerospikeClient cl, final ISerializer s, final String ns, final int ttlSeconds) {
            client = cl;
            serializer = s;
            namespace = ns;
            // This one policy is reused by every touch, so each touch applies ttlSeconds as the
            // record's expiration; remove and getHeader pass a null policy and use the client's
            // defaults.
            policy = new WritePolicy();
            policy.expiration = ttlSeconds;
        }

        public boolean touch(final String setName, final String key) {
            return this.touch(buildKey(setName, key));
        }

        public boolean remove(final String setName, final String key) {
            return client.delete(null, buildKey(setName, key));
        }

        public Key buildKey(final String setName, final String key) {
            // The string key goes through the serializer, so the record key is its serialized
            // form; a helper built with another serializer yields a different Key for the same
            // string.
            return new Key(namespace, setName, serializer.serialize(key));
        }

        /**
         * Any AerospikeException from the client becomes false; other exceptions propagate.
         */
        public boolean touch(final Key key) {
            try {
                client.touch(policy, key);
                return true;
            } catch (final AerospikeException e) {
                return false;
            }
        }

        public Record[] getHeader(final Key[] keys) {
            return client.getHeader(null, keys);
        }

        public int ttl() {
            return policy.expiration;
        }
    }

    /**
     * Always uses a new KryoSerializer, whatever serializer the store's connector is configured
     * with.
     */
    public static AerospikeHelper createAerospikeHelper(final AeroClient client, final String namespace, final int ttl) {
        return new AerospikeHelper(client.getClient(), new KryoSerializer(), namespace, ttl);
    }

    public static class AerospikeStoreHelper {
        private AerospikeHelper helper;
        private IDataStore store;
        private String setName;

        public AerospikeStoreHelper(final IAerospikeClient c, final IDataStore s) {
            store = s;
            // The store's configuration must be an AerospikeConnector, because aerospikeDetails
            // returns null otherwise and its fields are read on the next line; the TTL comes from
            // the same configuration.
            final AerospikeDetails details = aerospikeDetails(store);
            setName = details.setName;
            helper = new AerospikeHelper(c, details.serializer, details.namespace,
                    store.getDataStoreConfiguration().getTimeToLiveSeconds());
        }

        public void put(final String key, final Object data) {
            store.put(key, data);
        }

        public boolean remove(final String key) {
            return helper.remove(setName, key);
        }

        public boolean touch(final String key) {
            return helper.touch(setName, key);
        }

        public Key buildKey(final String key) {
            return helper.buildKey(setName, key);
        }

        public Record[] getHeader(final Key[] keys) {
            return helper.getHeader(keys);
        }
    }

    public static AerospikeStoreHelper createAerospikeStoreHelper(final AeroClient client, final IDataStore store) {
        return new AerospikeStoreHelper(client.getClient(), store);
    }

    public static class AerospikeDetails {
        public String setName;
        public String namespace;
        public ISerializer serializer;

        AerospikeDetails(final String n, final String sN, final ISerializer s) {
            namespace = n;
            setName = sN;
            serializer = s;
        }
    }

    /**
     * Returns null when the store is null, has no configuration, or its configuration is not an
     * AerospikeConnector; otherwise the connector's namespace, its name as the set name, and its
     * serializer.
     */
    public static AerospikeDetails aerospikeDetails(final IDataStore store) {
        final DataStoreConfiguration conf = store == null ? null : store.getDataStoreConfiguration();
        if (conf != null && (conf instanceof AerospikeConnector)) {
            final AerospikeConnector connector = (AerospikeConnector) conf;
            return new AerospikeDetails(connector.getNamespace(), connector.getName(), connector.getSerializer());
        }
        return null;
    }

    /**
     * start of aerospike ttl epoch
     */
    private final static int AEROSPIKE_EPOCH_START = 1262304000;

    /**
     * current timestamp for aerospike
     *
     * @return current time in seconds
     */
    public static int currentAerospikeTimestampSecs() {
        // Truncates wall-clock milliseconds to whole seconds, then subtracts the epoch start,
        // giving seconds counted from that epoch.
        return (int) (System.currentTimeMillis() / 1000) - AEROSPIKE_EPOCH_START;
    }
    
    /**
     * attempt to acquire lock with provided key and return result of operation
     * <p>
     * Note: remove must go in special way
     * 
     * @param <T>
     * @param store
     * @param key
     * @param gettingLockTimeout
     * @param sleepTimeout
     * @return true if lock was acquired successfully
     */
    public static <T> boolean getAerospikeLock(final IDataStore store, final T key, final long gettingLockTimeout, final long sleepTimeout) {
        // Deadline for all attempts; for example gettingLockTimeout 500 and sleepTimeout 100 allow
        // about five get-and-try rounds. An already interrupted thread makes no attempt and falls
        // through to the warning.
        final long maxGetLockTime = System.currentTimeMillis() + gettingLockTimeout;
        while (!Thread.currentThread().isInterrupted() && maxGetLockTime > System.currentTimeMillis()) {
            final Object obj = store.get(key);
            if (obj == null) {
                try {
                    // Create-only put: if another caller created the key after the get, the store
                    // throws KeyExistsErrorException, which is logged at debug and leads to
                    // another round; any other failure is logged as an error and also retried.
                    store.put(key, true, true);
                    return true;
                } catch (final KeyExistsErrorException reee) {
                    LOGGER.debug("key already exist " + reee.getMessage(), reee);
                } catch (final Exception e) {
                    LOGGER.error("error during put " + e.getMessage(), e);
                }
            }
            // Reached both when the key already holds a value and when the put failed, so each
            // failed round waits sleepTimeout before checking again.
            try {
                Thread.sleep(sleepTimeout);
            } catch (final InterruptedException ie) {
                // Restores the interrupt flag so callers further up still see the interruption.
                Thread.currentThread().interrupt();
                // break on interrupt
                return false;
            }
        }
        LOGGER.warn("can't get lock for {} {}", key, maxGetLockTime);
        return false;

    }
    
    /**
     * remove lock from aerospike
     * @param <T>
     * @param store
     * @param key
     */
    public static <T> void removeAerospikeLock(final IDataStore store, final T key) {
        // Any exception from the store is logged at error level and not rethrown.
        try {
            store.remove(key);
        } catch (final Exception e) {
            LOGGER.error("error during remove " + e.getMessage(), e);
        }
    }
}
