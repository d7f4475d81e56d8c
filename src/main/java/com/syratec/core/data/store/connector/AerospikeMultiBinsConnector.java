/*
 * Stores maps of named entries as multi-bin Aerospike records addressed by two keys: the record
 * key is the Kryo-serialized string "key1.key2", and bins k1 and k2 hold the keys themselves so
 * that all records for a key1 can be found by a secondary-index query or a full-set scan. Every
 * server call runs in the same retry loop of attempts() tries with a configured sleep between
 * them, and handleException decides which result codes are retried, which trigger creation of the
 * k1 index and which are rethrown. Writes are checked against an estimated-size limit that is
 * lowered whenever the server rejects a record as too big. Reads can touch records to extend their
 * TTL.
 */
package com.syratec.core.data.store.connector;

import com.aerospike.client.AerospikeException;
import com.aerospike.client.Bin;
import com.aerospike.client.Key;
import com.aerospike.client.Record;
import com.aerospike.client.policy.Policy;
import com.aerospike.client.policy.Priority;
import com.aerospike.client.policy.ScanPolicy;
import com.aerospike.client.policy.WritePolicy;
import com.aerospike.client.query.Filter;
import com.aerospike.client.query.IndexType;
import com.aerospike.client.query.RecordSet;
import com.aerospike.client.query.Statement;
import com.aerospike.client.task.IndexTask;
import com.esotericsoftware.kryo.KryoException;
import com.syratec.core.data.Utils;
import com.syratec.core.data.store.AerospikeSetConfig;
import com.syratec.core.data.store.IAerospikeConnector;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.serialize.ISerializer;
import com.syratec.svc.base.serialize.KryoSerializer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

public class AerospikeMultiBinsConnector implements IAerospikeConnector<Map<String, Object>> {

    private static final ILogger LOG = Log4jLogger.build(AerospikeMultiBinsConnector.class);

    /**
     * 1200 * 1024 = 1,228,800 bytes; the starting cap, which updateRecordSizeLimit can only lower.
     */
    private static final int SIZE_UPPER_BOUND = 1200 * 1024;
    // applied to the configured TTL when the TTL is reset on get
    private static final float INCREASE_TTL_ON_GET_MULTIPLIER = 1.2f;
    private static final String KEY1_BIN = "k1";
    private static final String KEY2_BIN = "k2";

    private final AerospikeSetConfig config;
    private AeroClient aeroClient;
    private final Policy policy;
    private final WritePolicy writePolicy;
    /**
     * Shared by all threads writing through this connector, hence atomic.
     */
    private final AtomicInteger recordSizeLimit = new AtomicInteger(SIZE_UPPER_BOUND);
    /**
     * The same serializer builds record keys in buildKey and is handed to the converter for bin
     * values.
     */
    private final ISerializer serializer = new KryoSerializer();
    private final BinsConverter binsConverter;

    public AerospikeMultiBinsConnector(AerospikeSetConfig config, AeroClient aeroClient) {
        this.config = config;
        this.aeroClient = aeroClient;
        policy = new Policy();
        policy.maxRetries = config.getMaxRetries();
        policy.sleepBetweenRetries = config.getSleepBetweenRetries();
        writePolicy = new WritePolicy();
        writePolicy.expiration = config.getTimeToLiveSeconds();
        // Writes get a longer TTL when reads reset it, e.g. a configured 3600 seconds becomes an
        // expiration of 4320; a zero or negative TTL is left unchanged.
        if (writePolicy.expiration > 0 && config.isResetTTLOnGet()) {
            writePolicy.expiration = (int) (INCREASE_TTL_ON_GET_MULTIPLIER * writePolicy.expiration);
        }
        binsConverter = new BinsConverter(serializer, KEY1_BIN, KEY2_BIN);
        LOG.info("AerospikeMultiBinsConnector initialized with AerospikeSetConfig: {}", config);
    }

    @PostConstruct
    public void init() {
        LOG.trace("init()");
        LOG.traceExit("init returns", null);
        return;
    }

    public String getSetName() {
        LOG.trace("getSetName()");
        return LOG.traceExit("getSetName returns '[]'", config.getSetName());
    }

    public boolean put(String key1, String key2, Map<String, Object> entries) {
        LOG.trace("put(key1='[]', key2='[]', entries='[]')", key1, key2, entries);
        // Null or empty entries mean nothing is written, and the call still reports success.
        if (entries == null || entries.isEmpty()) {
            return LOG.traceExit("put returns '[]'", true);
        }
        return LOG.traceExit("put returns '[]'", putOnServer(buildKey(key1, key2), binsConverter.toBins(key1, key2, entries)));
    }

    public Map<String, Object> get(String key1, String key2, Set<String> entries) {
        LOG.trace("get(key1='[]', key2='[]', entries='[]')", key1, key2, entries);
        // Asking for no entries returns an empty map without a server call; use the two-key
        // overload to read every bin.
        if (entries == null || entries.isEmpty()) {
            return LOG.traceExit("get returns '[]'", Collections.emptyMap());
        }
        return LOG.traceExit("get returns '[]'", get(buildKey(key1, key2), entries.toArray(new String[entries.size()])));
    }

    public Map<String, Object> get(String key1, String key2) {
        LOG.trace("get(key1='[]', key2='[]')", key1, key2);
        // Null bin names make the private get read all bins of the record.
        return LOG.traceExit("get returns '[]'", get(buildKey(key1, key2), null));
    }

    @Override
    public Map<String, Map<String, Object>> getAll(String key1) {
        LOG.trace("getAll(key1='[]')", key1);
        // A null key1 returns an empty mutable map without querying.
        if (key1 == null) {
            return LOG.traceExit("getAll returns '[]'", new HashMap<>());
        }
        AerospikeException aerospikeException = null;
        Statement statement = createGetAllStatement(key1);
        // Each retryable failure is kept so that, once attempts run out, the last one is thrown; a
        // KryoException is rethrown at once without retry.
        for(int i = 0; i < attempts(); i++) {
            try {
                RecordSet recordSet = aeroClient.getClient().query(null, statement);
                try {
                    Map<String, Map<String, Object>> results = binsConverter.toMaps(recordSet);
                    LOG.debug("multiKeyGet key1={} returns map of size={}", key1, results.size());
                    return LOG.traceExit("getAll returns '[]'", results);
                } finally {
                    if (recordSet != null) {
                        recordSet.close();
                    }
                }
            } catch (AerospikeException ae) {
                // Passing true lets a missing secondary index be created so that the next
                // attempt's query can succeed.
                aerospikeException = handleException(ae, "key1", key1, "get query", true);
                tryWaitBeforeRetry();
            } catch (KryoException ke) { // thrown from serializer
                LOG.trace("KryoException {}", ke.getMessage());
                throw ke;
            }
        }
        logRetriesLimit();
        throw aerospikeException;
    }
    
    @Override
    public Map<String, Map<String, Object>> scanAll(String key1) {
        LOG.trace("scanAll(key1='[]')", key1);
        if (key1 == null) {
            return LOG.traceExit("scanAll returns '[]'", new HashMap<>());
        }
        
        AerospikeException aerospikeException = null;
        // Nodes are scanned one after another, at high priority, with bin data included.
        ScanPolicy scanPolicy = new ScanPolicy();
        scanPolicy.concurrentNodes = false;
        scanPolicy.priority = Priority.HIGH;
        scanPolicy.includeBinData = true;
        final Map<String, Map<String, Object>> result = new HashMap<>();
        // The key bins are left out of each returned entry map.
        final Set<String> excludedKeysBins = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(KEY1_BIN, KEY2_BIN)));
        
        for(int i = 0; i < attempts(); i++) {
            try {
                // Cleared on each attempt so records gathered by a failed scan are not mixed into
                // the retry's result.
                result.clear();
                aeroClient.getClient().scanAll(scanPolicy, config.getNamespace(), config.getSetName(), (key, record) -> {
                    try {
                        // Every record of the set is read and filtered here by its k1 bin; results
                        // are keyed by the k2 bin, and a record whose processing throws is logged
                        // and skipped.
                        if(key1.equals(record.getString(KEY1_BIN))) {
                            result.put(record.getString(KEY2_BIN), binsConverter.toMap(record, excludedKeysBins));
                        }
                    } catch(RuntimeException e) {
                        LOG.warn("{}", e);
                    }
                }, new String[0]);
                return LOG.traceExit("scanAll returns '[]'", result);

            } catch (AerospikeException ae) {
                aerospikeException = handleException(ae, "key1", key1, "scan", false);
                tryWaitBeforeRetry();
            }
        }
        logRetriesLimit();
        throw aerospikeException;
    }

    public boolean remove(String key1, String key2, Set<String> entries) {
        LOG.trace("remove(key1='[]', key2='[]', entries='[]')", key1, key2, entries);
        if (entries == null || entries.isEmpty()) {
            return LOG.traceExit("remove returns '[]'", true);
        }
        // Removal of entries is a put of the converter's empty bins for those names over the
        // existing record, not a delete; an empty set writes nothing.
        return LOG.traceExit("remove returns '[]'", putOnServer(buildKey(key1, key2), binsConverter.toEmptyBins(key1, key2, entries)));
    }

    public boolean remove(String key1, String key2) {
        LOG.trace("remove(key1='[]', key2='[]')", key1, key2);
        return LOG.traceExit("remove returns '[]'", remove(buildKey(key1, key2)));
    }

    /**
     * Finds every record for key1 through the k1 index and deletes each one; delete failures of
     * single records are logged in removeAllRecords and do not change the true result.
     */
    public boolean remove(String key1) {
        LOG.trace("remove(key1='[]')", key1);
        AerospikeException aerospikeException = null;
        Statement statement = createGetAllStatement(key1);
        for (int i = 0; i < attempts(); i++) {
            try {
                RecordSet recordSet = aeroClient.getClient().query(null, statement);
                try {
                    removeAllRecords(recordSet);
                } finally {
                    if (recordSet != null) {
                        recordSet.close();
                    }
                }
                return LOG.traceExit("remove returns '[]'", true);
            } catch (AerospikeException ae) {
                aerospikeException = handleException(ae, "key1", key1, "remove query", true);
                tryWaitBeforeRetry();
            }
        }
        logRetriesLimit();
        throw aerospikeException;
    }

    /**
     * Deletes one record; once retryable failures use up all attempts it returns false instead of
     * throwing, while non-retryable codes are thrown by handleException.
     */
    private boolean remove(Key key) {
        for (int i = 0; i < attempts(); i++) {
            try {
                return aeroClient.getClient().delete(writePolicy, key);
            } catch (AerospikeException ae) {
                handleException(ae, "key", key.toString(), "remove", false);
                tryWaitBeforeRetry();
            }
        }
        return false;
    }

    /**
     * At least one attempt is made, even with maxRetries of zero.
     */
    private int attempts() {
        // E.g. maxRetries of 3 gives 3 attempts in total, not 1 plus 3.
        return Math.max(1, config.getMaxRetries());
    }

    private void logRetriesLimit() {
        LOG.error("Limit of attempts count was reached. Limit: {}", config.getMaxRetries());
    }

    /**
     * Returns the exception when the caller should retry, so the caller can keep it as the last
     * error; otherwise it throws it.
     */
    private AerospikeException handleException(AerospikeException ae, String whereClause, String key1, String operation, boolean handleIndexNotFound) {
        switch (ae.getResultCode()) {
            // retryable result codes
            case -7:
            case 1:
            case 9:
            case 14:
                LOG.trace("{}", ae);
                LOG.warn("Retrying {} 'set {} where {}={}' due to aerospike errorcode: {}", operation, config.getSetName(), whereClause, key1, ae.getResultCode());
                return ae;
            // index not found
            case 201:
                if (handleIndexNotFound) {
                    // Always creates a STRING index on the k1 bin named after the set plus
                    // "_index", whichever bin the failing operation used.
                    createIndex(KEY1_BIN, IndexType.STRING);
                    return ae;
                }
                throw ae;
            default:
                throw ae;
        }
    }
    
    private void createIndex(String binName, IndexType indexType) {
        LOG.info("Trying to create missing index for Bin: {} IndexType: {} namespace: {} set: {}", 
                binName, indexType, config.getNamespace(), config.getSetName());
        try {
            IndexTask task = aeroClient.getClient().createIndex(null, 
                    config.getNamespace(), 
                    config.getSetName(), 
                    config.getSetName() + "_index", 
                    binName, 
                    indexType);
            task.waitTillComplete(1000);
        } catch(Exception e) {
            LOG.catching(e);
            LOG.warn("Index creation failed.");
        }
    }

    private Statement createGetAllStatement(String key1) {
        Statement stmt = new Statement();
        stmt.setNamespace(config.getNamespace());
        stmt.setSetName(config.getSetName());
        // An equality filter on k1 needs the secondary index on that bin to exist.
        stmt.setFilters(Filter.equal(KEY1_BIN, key1.toString()));
        return stmt;
    }

    private Map<String, Object> get(Key key, String[] binsNames) {
        AerospikeException aerospikeException = null;
        for (int i = 0; i < attempts(); i++) {
            try {
                Record record = (null != binsNames) ? aeroClient.getClient().get(policy, key, binsNames) : aeroClient.getClient().get(policy, key);
                LOG.trace("get key={} receives record={}: isResetTTLOnGet={} ttlSeconds={}", key, record, config.isResetTTLOnGet(), writePolicy.expiration);
                // The TTL is extended before conversion; a touch failure is only logged and the
                // read result is still returned.
                touchRecord(key, record);
                return binsConverter.toMap(record);
            } catch (AerospikeException ae) {
                aerospikeException = handleException(ae, "key", key.toString(), "get", false);
                tryWaitBeforeRetry();
            } catch (KryoException kryoException) { // thrown from serializer
                LOG.trace("KryoException {}", kryoException.getMessage());
                throw kryoException;
            }
        }
        logRetriesLimit();
        throw aerospikeException;
    }

    private void removeAllRecords(RecordSet recordSet) {
        while (recordSet.next()) {
            Key key = recordSet.getKey();
            try {
                remove(key);
            } catch (Exception e) {
                LOG.catching(e);
                LOG.error("Attempt to remove record with key: {} set: {}, namespace: {} is failed", 
                        key, config.getSetName(), config.getNamespace());
            }
        }
    }
    
    private void tryWaitBeforeRetry() {
        try {
            // Sleeps for the configured sleepBetweenRetries; an interrupt restores the thread's
            // flag and ends the whole retry loop with F9RuntimeException.
            Thread.sleep(config.getSleepBetweenRetries());
        } catch (InterruptedException e) {
            LOG.catching(e);
            Thread.currentThread().interrupt();
            throw new F9RuntimeException(e);
        }
    }

    private void touchRecord(Key key, Record record) {
        // Touches only once the remaining lifetime drops below the configured TTL: with TTL 3600
        // written as 4320, a read right after the write sees about 4320 left and does nothing,
        // while a read 800 seconds later sees 3520 < 3600 and resets it to 4320.
        if (record != null && config.isResetTTLOnGet() &&
                (record.expiration - Utils.currentAerospikeTimestampSecs()) < config.getTimeToLiveSeconds()) {
            try {
                aeroClient.getClient().touch(writePolicy, key);
            } catch (AerospikeException ae) {
                LOG.warn("TTL update of {} for key {} failed: {}", config.getSetName(), key, ae.getResultCode());
            }
        }
    }
    
    private String toComboKey(String key1, String key2) {
        // Null keys become empty strings, e.g. (null, "b") gives ".b", the same as ("", "b").
        return new StringBuilder((key1 != null) ? key1 : "").append(".").append((key2 != null) ? key2 : "").toString();
    }
    
    private Key buildKey(String key1, String key2) {
        return new Key(config.getNamespace(), config.getSetName(), serializer.serialize(toComboKey(key1, key2)));
    }

    private boolean putOnServer(Key key, Bin... bins) {
        // The size check runs once before any attempt and throws F9RuntimeException when over the
        // limit, so nothing is sent to the server.
        int estimatedBinsSize = getEstimatedSize(bins);
        checkForBinsSize(estimatedBinsSize, key);

        for (int i = 0; i < attempts(); i++) {
            try {
                aeroClient.getClient().put(writePolicy, key, bins);
                return true;
            } catch (AerospikeException ae) {
                // Only these three codes are retried here, with a sleep; unlike reads, this loop
                // does not go through handleException.
                switch (ae.getResultCode()) {
                    // retryable result codes
                    case 1:
                    case 9:
                    case 14:
                        LOG.trace("{}", ae);
                        LOG.warn("Retrying get from {} where key={} due to aerospike errorcode: {}", config.getSetName(), key, ae.getResultCode());
                        tryWaitBeforeRetry();
                        break;
                    // record too big
                    case 13:
                        LOG.info("Record size limit exceeded in {} with key {}, write attempt {} bytes", config.getSetName(), key, estimatedBinsSize);
                        // Returns false without retrying and lowers the limit to this estimate;
                        // e.g. after a rejected 900,000-byte write, a later 950,000-byte write
                        // throws locally while one of 900,000 bytes is still sent.
                        updateRecordSizeLimit(estimatedBinsSize);
                        return false;
                    default:
                        throw ae;
                }
            }
        }
        // Reached only when every attempt failed with a retryable code.
        return false;
    }

    private int getEstimatedSize(Bin... bins) {
        int estimatedBinsSize = 0;
        for (Bin b : bins) {
            // Only the bins' value estimates are summed; bin names and record overhead are not
            // counted.
            estimatedBinsSize += b.value.estimateSize();
        }
        return estimatedBinsSize;
    }

    private void checkForBinsSize(int estimatedBinsSize, Key key) {
        int maxSize = recordSizeLimit.get();
        if (estimatedBinsSize > maxSize) {
            String message = String.format("Estimated Record size exceeds recordSizeLimit for set %s with key: %s, write attempt %s bytes, max allowed size for namespace %s is %s bytes", config.getSetName(), key, estimatedBinsSize, config.getNamespace(), maxSize);
            LOG.error(message);
            throw new F9RuntimeException(message);
        }
    }

    /**
     * Compare-and-set loop that only ever lowers the limit; if another thread already set a value
     * at or below newValue, it returns without change.
     */
    private void updateRecordSizeLimit(int newValue) {
        for (;;) {
            int currentValue = recordSizeLimit.get();
            if (currentValue <= newValue) {
                return;
            }
            if (recordSizeLimit.compareAndSet(currentValue, newValue)) {
                LOG.info("Record limit for namespace: {} changed to {}", config.getNamespace(), newValue);
                return;
            }
        }
    }

    public AeroClient getAeroClient() {
        LOG.trace("getAeroClient()");
        return LOG.traceExit("getAeroClient returns '[]'", aeroClient);
    }

    /**
     * Replaces the client wrapper used by every later call on this connector.
     */
    public void setAeroClient(AeroClient aeroClient) {
        LOG.trace("setAeroClient(aeroClient='[]')", aeroClient);
        this.aeroClient = aeroClient;
        LOG.traceExit("setAeroClient returns", null);
        return;
    }

}
