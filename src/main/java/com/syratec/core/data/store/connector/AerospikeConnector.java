/*
 * Most calls build a fresh client policy from maxRetries, sleepBetweenRetries and the time to
 * live, run the client call through withRetries, and turn server result codes into return values
 * or the store's own exceptions. A plain put serializes the value once, writes it through
 * writeValue to the current set and, when configured, to the old set, then fills the near cache.
 * get checks the near cache, then the current set, then the old set, and readValue reassembles
 * split parts. Combo-key methods and batch reads use only the current set. The client must be set
 * before any call, and every other setting is read at call time.
 */
package com.syratec.core.data.store.connector;

import com.aerospike.client.AerospikeException;
import com.aerospike.client.Bin;
import com.aerospike.client.Key;
import com.aerospike.client.Record;
import com.aerospike.client.ResultCode;
import com.aerospike.client.policy.BatchPolicy;
import com.aerospike.client.policy.GenerationPolicy;
import com.aerospike.client.policy.Policy;
import com.aerospike.client.policy.RecordExistsAction;
import com.aerospike.client.policy.ScanPolicy;
import com.aerospike.client.policy.WritePolicy;
import com.aerospike.client.query.Filter;
import com.aerospike.client.query.IndexType;
import com.aerospike.client.query.RecordSet;
import com.aerospike.client.query.Statement;
import com.syratec.core.data.DataCounterField;
import com.syratec.core.data.DataStoreConfiguration;
import com.syratec.core.data.DataStoreSearchable;
import com.syratec.core.data.DataStoreSearchableField;
import com.syratec.core.data.IDataCounter;
import com.syratec.core.data.StoreType;
import com.syratec.core.data.exception.GenerationErrorException;
import com.syratec.core.data.exception.KeyExistsErrorException;
import com.syratec.core.data.store.HashMapBasedDataStore;
import com.syratec.core.data.store.IAerospikeConnector;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.serialize.ISerializer;
import com.syratec.svc.base.serialize.KryoSerializer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the values of one data store in an Aerospike set named after the store, in namespace
 * "freedom" unless set otherwise. A value is serialized into bin "v" of the record whose user key
 * is the serialized key. Combo-key entries are records keyed by "key1.key2" that also carry both
 * keys in bins "k1" and "k2", so all entries of a key1 can be found by index query or scan. The
 * searchable fields of a searchable value (DataStoreSearchable) are also written as bins named
 * after the fields, for queries by bin.
 * <p>
 * Optional behaviour, set by the store factory: a local near cache in front of the set; values
 * larger than a record split into part records (split logic); and during a move to a new set,
 * writes also going to the old set and reads falling back to it (old store).
 */
public class AerospikeConnector extends DataStoreConfiguration implements IAerospikeConnector<Object> {

    private static final ILogger LOG = Log4jLogger.build(AerospikeConnector.class);

    /**
     * Bin with the serialized value; it is set to null on a split value's main record, so
     * deserialize yields null there.
     */
    private static final String VALUE_BIN = "v";
    /**
     * The secondary index and scanAll filter on this bin; getAll and scanAll use the k2 bin as the
     * result's map key.
     */
    private static final String KEY1_BIN = "k1";
    private static final String KEY2_BIN = "k2";
    /**
     * Holds the part count on a split value's main record; a single-record write sets it to null,
     * and readValue uses its absence to tell the two layouts apart.
     */
    private static final String PARTS_BIN = "parts";
    /**
     * Part i of a split value is stored under the key's text plus this suffix and i, e.g. key
     * "abc" gives "abc#part0", "abc#part1".
     */
    private static final String PART_SUFFIX = "#part";
    /**
     * Largest value kept in one record when split logic is on (the server's default write block
     * is 1 MiB, part of which goes to the record's own overhead).
     */
    static final int SPLIT_SIZE = 1000 * 1024;

    /**
     * Must be set through setAeroClient before any operation, since every operation dereferences
     * it.
     */
    private AeroClient aeroClient;
    private String namespace = "freedom";
    protected Class<?> valueType;
    /**
     * Used both in the client policies' own retry settings and as the bound of the outer loop in
     * withRetries, so a failing call can be retried in both layers.
     */
    private int maxRetries = 3;
    private int sleepBetweenRetries = 1000;
    /**
     * A near cache write needs only this flag; a near cache read also needs nearCacheGetOpEnabled,
     * so the cache can be filled without being read from.
     */
    private boolean nearCacheEnabled;
    private boolean nearCacheGetOpEnabled;
    private HashMapBasedDataStore nearCacheStore;
    private boolean useSplitLogic;
    /**
     * Defaults to true, but the old store is used only when oldStoreName is also set to a name
     * other than this store's own.
     */
    private boolean readWriteToOldStore = true;
    private String oldStoreName;
    /**
     * When true, a broken split value reads as null with a warning instead of throwing.
     */
    private boolean ignoreSplitObjectErrors = true;
    /**
     * Serializes keys as well as values, so a key is matched by its serialized bytes, not by its
     * text.
     */
    private final ISerializer serializer = new KryoSerializer();

    public AerospikeConnector() {
        setStoreType(StoreType.Aerospike);
    }

    /**
     * Unconditional write: no generation check, and an existing key is overwritten.
     */
    public boolean put(Object key, Object value) {
        return put(key, value, null, false);
    }

    /**
     * @param generation when not null, the write succeeds only if the stored record still has this
     *                   generation; otherwise GenerationErrorException
     * @param onlyCreate the write succeeds only if the key does not exist yet; otherwise
     *                   KeyExistsErrorException
     */
    public boolean put(Object key, Object value, Integer generation, boolean onlyCreate) {
        LOG.trace("put(key='<>', value='[]', generation='<>', onlyCreate='<>')", key, value, generation, onlyCreate);
        // A null value is treated as a delete, including near cache and old-store cleanup, and the
        // method returns remove's result.
        if (value == null) {
            return LOG.traceExit("put returns '<>'", remove(key));
        }
        // A new policy for each call, so the generation and create-only settings below do not
        // reach any other write.
        WritePolicy policy = writePolicy();
        if (generation != null) {
            policy.generationPolicy = GenerationPolicy.EXPECT_GEN_EQUAL;
            policy.generation = generation;
        }
        if (onlyCreate) {
            policy.recordExistsAction = RecordExistsAction.CREATE_ONLY;
        }
        // Serialized once; the same bytes go to the current set and to the old set.
        byte[] bytes = serializer.serialize(value);
        writeValue(policy, getName(), key, bytes, value);
        if (isOldStoreUsed()) {
            // The old set gets a plain policy, so neither the generation check nor create-only
            // applies there and it is always overwritten.
            writeValue(writePolicy(), oldStoreName, key, bytes, value);
        }
        // Reached only after the set writes succeed; a thrown write leaves the near cache
        // unchanged.
        if (nearCacheEnabled && nearCacheStore != null) {
            nearCacheStore.put(key, value);
        }
        return LOG.traceExit("put returns '<>'", true);
    }

    public Object get(Object key) {
        LOG.trace("get(key='<>')", key);
        // Only a non-null cached value returns early; a miss falls through to the server.
        if (nearCacheEnabled && nearCacheGetOpEnabled && nearCacheStore != null) {
            Object cached = nearCacheStore.get(key);
            if (cached != null) {
                return LOG.traceExit("get returns '[]'", cached);
            }
        }
        Key aeroKey = buildKey(getName(), key);
        // The client returns null for a missing record rather than throwing.
        Record record = withRetries(() -> aeroClient.getClient().get(readPolicy(), aeroKey));
        String setName = getName();
        // The old set is read only when the current set has no record. The TTL touch in the else
        // branch applies to a current-set hit only, and a value found in the old set is not copied
        // into the current set.
        if (record == null && isOldStoreUsed()) {
            setName = oldStoreName;
            record = withRetries(() -> aeroClient.getClient().get(readPolicy(), buildKey(oldStoreName, key)));
        } else {
            touch(aeroKey, record);
        }
        // setName records which set answered, so the parts of a split value are read from that
        // same set.
        Object value = readValue(setName, key, record);
        // Only found values are cached; a miss is not remembered.
        if (value != null && nearCacheEnabled && nearCacheStore != null) {
            nearCacheStore.put(key, value);
        }
        return LOG.traceExit("get returns '[]'", value);
    }

    public boolean remove(Object key) {
        LOG.trace("remove(key='<>')", key);
        // The near cache entry is dropped whatever the nearCacheEnabled flag says.
        if (nearCacheStore != null) {
            nearCacheStore.remove(key);
        }
        boolean removed = removeValue(getName(), key);
        if (isOldStoreUsed()) {
            // The non-short-circuit OR means the old set is always cleaned too; the result is true
            // if either set held the key.
            removed |= removeValue(oldStoreName, key);
        }
        return LOG.traceExit("remove returns '<>'", removed);
    }

    /**
     * Keys without a record are left out of the result.
     */
    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getBatch(List<K> keys) {
        LOG.trace("getBatch(keys='<>')", keys);
        // Reads the current set only: there is no near cache lookup and no old-store fallback,
        // unlike get, and no TTL touch.
        Key[] aeroKeys = keys.stream().map(k -> buildKey(getName(), k)).toArray(Key[]::new);
        BatchPolicy policy = new BatchPolicy();
        policy.maxRetries = maxRetries;
        policy.sleepBetweenRetries = sleepBetweenRetries;
        // The client returns one record slot per key, in key order and null for a missing key,
        // which lets index i pair each key with its record.
        Record[] records = withRetries(() -> aeroClient.getClient().get(policy, aeroKeys));
        Map<K, V> result = new HashMap<>();
        for (int i = 0; i < aeroKeys.length; i++) {
            // A split value costs one extra read per part here.
            Object value = readValue(keys.get(i), records[i]);
            if (value != null) {
                result.put(keys.get(i), (V) value);
            }
        }
        return LOG.traceExit("getBatch returns '<>'", result);
    }

    public boolean put(String key1, String key2, Object value) {
        LOG.trace("put(key1='<>', key2='<>', value='[]')", key1, key2, value);
        // Combo entries always live in this store's own set; the old store, the near cache and
        // split logic play no part.
        Key key = buildComboKey(key1, key2);
        WritePolicy policy = writePolicy();
        withRetries(() -> {
            // Both keys are stored beside the value, so queryByKey1 and scanAll can filter on key1
            // and return key2 without parsing the record key.
            aeroClient.getClient().put(policy, key, searchableBins(value, new Bin(KEY1_BIN, key1), new Bin(KEY2_BIN, key2),
                    new Bin(VALUE_BIN, serializer.serialize(value))));
            return null;
        });
        return LOG.traceExit("put returns '<>'", true);
    }

    public Object get(String key1, String key2) {
        LOG.trace("get(key1='<>', key2='<>')", key1, key2);
        Key key = buildComboKey(key1, key2);
        Record record = withRetries(() -> aeroClient.getClient().get(readPolicy(), key));
        touch(key, record);
        // deserialize yields null when the record has no value bin.
        return LOG.traceExit("get returns '[]'", record == null ? null : deserialize(record));
    }

    public boolean remove(String key1, String key2) {
        LOG.trace("remove(key1='<>', key2='<>')", key1, key2);
        Key key = buildComboKey(key1, key2);
        // Returns the client's delete result, which is true only when a record existed.
        return LOG.traceExit("remove returns '<>'", withRetries(() -> aeroClient.getClient().delete(writePolicy(), key)));
    }

    /**
     * Puts the entry's TTL back to the full time to live. False when the entry does not exist.
     */
    public boolean resetTtl(String key1, String key2) {
        LOG.trace("resetTtl(key1='<>', key2='<>')", key1, key2);
        try {
            Key key = buildComboKey(key1, key2);
            withRetries(() -> {
                // The touch uses the write policy, so the TTL goes back to the configured time to
                // live, or to never expire when that is negative.
                aeroClient.getClient().touch(writePolicy(), key);
                return null;
            });
            return LOG.traceExit("resetTtl returns '<>'", true);
        } catch (AerospikeException ae) {
            // KEY_NOT_FOUND is not retryable in withRetries, so it arrives here at once and is
            // mapped to false; every other error propagates.
            if (ae.getResultCode() == ResultCode.KEY_NOT_FOUND_ERROR) {
                return LOG.traceExit("resetTtl returns '<>'", false);
            }
            throw ae;
        }
    }

    /**
     * Removes every entry of key1.
     */
    public boolean removeComboKey(String key1) {
        LOG.trace("removeComboKey(key1='<>')", key1);
        // Deletes the entries one at a time outside withRetries, so the first failed delete stops
        // the loop. The result is true even when nothing matched.
        for (Key key : queryByKey1(key1).keySet()) {
            aeroClient.getClient().delete(writePolicy(), key);
        }
        return LOG.traceExit("removeComboKey returns '<>'", true);
    }

    /**
     * All entries of key1 by key2, found through the secondary index on bin "k1" (created when
     * missing).
     */
    @Override
    public Map<String, Object> getAll(String key1) {
        LOG.trace("getAll(key1='<>')", key1);
        Map<String, Object> result = new HashMap<>();
        for (Record record : queryByKey1(key1).values()) {
            // When several records carry the same k2, the last one read wins.
            result.put(record.getString(KEY2_BIN), deserialize(record));
        }
        return LOG.traceExit("getAll returns '<>'", result);
    }

    /**
     * Same as getAll, by scanning the whole set instead of using the index.
     */
    @Override
    public Map<String, Object> scanAll(String key1) {
        LOG.trace("scanAll(key1='<>')", key1);
        Map<String, Object> result = new HashMap<>();
        ScanPolicy scanPolicy = new ScanPolicy();
        // Nodes are scanned one after another, so the HashMap is filled by one node scan at a
        // time.
        scanPolicy.concurrentNodes = false;
        withRetries(() -> {
            // Cleared at the start of each attempt, so a retried scan does not mix in entries from
            // an earlier, unfinished attempt.
            result.clear();
            aeroClient.getClient().scanAll(scanPolicy, namespace, getName(), (key, record) -> {
                if (key1.equals(record.getString(KEY1_BIN))) {
                    result.put(record.getString(KEY2_BIN), deserialize(record));
                }
            });
            return null;
        });
        return LOG.traceExit("scanAll returns '<>'", result);
    }

    /**
     * Adds the unsynchronised deltas of the counter's @DataCounterField fields to the stored
     * totals, writes the counter with the new totals and clears its deltas. A concurrent writer
     * makes the generation check fail and the read-add-write start again, at most maxRetries
     * times.
     */
    protected boolean putDataCounter(Object key, Object value) {
        // Each round reads the record again, so the generation and the stored totals it uses
        // belong together; with maxRetries of zero nothing is written and the result is false.
        for (int i = 0; i < maxRetries; i++) {
            Key aeroKey = buildKey(getName(), key);
            // Read outside withRetries, so a retryable error here is thrown rather than retried by
            // this class.
            Record record = aeroClient.getClient().get(readPolicy(), aeroKey);
            try {
                if (record != null) {
                    // The stored totals are added into value before the write, e.g. a stored total
                    // of 10 and a delta of 3 make the total in value 13.
                    addStoredTotals(deserialize(record), value);
                }
                // An existing record is written with its generation expected; a missing one is
                // written create-only, so a concurrent first writer causes KeyExistsErrorException
                // and another round.
                put(key, value, record == null ? null : record.generation, record == null);
                // The deltas are cleared only after a successful write; after a failed round the
                // total is recomputed from the fresh record and the same delta.
                if (value instanceof IDataCounter) {
                    ((IDataCounter) value).clearDelta();
                }
                return true;
            } catch (GenerationErrorException | KeyExistsErrorException e) {
                LOG.debug("Counter {} changed concurrently, retrying", key);
            }
        }
        // Reached after maxRetries lost races; the deltas stay in value, not yet added to the
        // stored totals.
        return false;
    }

    private void addStoredTotals(Object stored, Object value) {
        try {
            for (Field field : value.getClass().getDeclaredFields()) {
                DataCounterField counter = field.getAnnotation(DataCounterField.class);
                // The field is left unchanged when stored is null or of another class.
                if (counter == null || stored == null || stored.getClass() != value.getClass()) {
                    continue;
                }
                // The annotation's deltaFieldName must name a field declared in the same class as
                // the counter field.
                Field deltaField = value.getClass().getDeclaredField(counter.deltaFieldName());
                field.setAccessible(true);
                deltaField.setAccessible(true);
                // Both fields are read as Number, so the counter and delta fields may be primitive
                // longs or AtomicLong, which extends Number.
                long total = ((Number) field.get(stored)).longValue() + ((Number) deltaField.get(value)).longValue();
                // An AtomicLong field is updated in place; any other type goes through setLong,
                // which needs a long field.
                if (field.getType() == AtomicLong.class) {
                    ((AtomicLong) field.get(value)).set(total);
                } else {
                    field.setLong(value, total);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new F9RuntimeException(e);
        }
    }

    private boolean isOldStoreUsed() {
        // Keeps a write or a delete from running twice on one set when the old name equals the
        // current one.
        return readWriteToOldStore && oldStoreName != null && !oldStoreName.equals(getName());
    }

    private void writeValue(WritePolicy policy, String setName, Object key, byte[] bytes, Object value) {
        Key aeroKey = buildKey(setName, key);
        try {
            // Split only when enabled and above SPLIT_SIZE; a value of exactly SPLIT_SIZE bytes
            // stays in one record.
            if (useSplitLogic && bytes.length > SPLIT_SIZE) {
                // Ceiling division, e.g. 2,100,000 bytes with SPLIT_SIZE 1,024,000 gives 3 parts.
                int parts = (bytes.length + SPLIT_SIZE - 1) / SPLIT_SIZE;
                withRetries(() -> {
                    // The main record, with the part count, a null value bin and the searchable
                    // bins, is written first under the caller's policy, so the generation and
                    // create-only checks apply to the main record only.
                    aeroClient.getClient().put(policy, aeroKey, searchableBins(value, new Bin(PARTS_BIN, parts), Bin.asNull(VALUE_BIN)));
                    return null;
                });
                for (int i = 0; i < parts; i++) {
                    // Part i holds bytes from i*SPLIT_SIZE up to min(length, (i+1)*SPLIT_SIZE);
                    // only the last part can be shorter.
                    byte[] part = Arrays.copyOfRange(bytes, i * SPLIT_SIZE, Math.min(bytes.length, (i + 1) * SPLIT_SIZE));
                    Key partKey = buildKey(setName, key + PART_SUFFIX + i);
                    withRetries(() -> {
                        // Each part gets a plain write policy and carries only the value bin.
                        aeroClient.getClient().put(writePolicy(), partKey, new Bin(VALUE_BIN, part));
                        return null;
                    });
                }
            } else {
                withRetries(() -> {
                    // Nulling the parts bin makes a value that was split earlier read as a single
                    // record from now on.
                    aeroClient.getClient().put(policy, aeroKey, searchableBins(value, new Bin(VALUE_BIN, bytes), Bin.asNull(PARTS_BIN)));
                    return null;
                });
            }
        } catch (AerospikeException ae) {
            // Conditional-write failures become the store's own exceptions, which putDataCounter
            // catches to start another round; withRetries does not retry them.
            if (ae.getResultCode() == ResultCode.KEY_EXISTS_ERROR) {
                throw new KeyExistsErrorException("key " + key + " already exists in " + setName);
            }
            if (ae.getResultCode() == ResultCode.GENERATION_ERROR) {
                throw new GenerationErrorException("key " + key + " was changed in " + setName);
            }
            throw ae;
        }
    }

    private Object readValue(Object key, Record record) {
        return readValue(getName(), key, record);
    }

    private Object readValue(String setName, Object key, Record record) {
        if (record == null) {
            return null;
        }
        // No parts bin means a single-record value.
        if (record.getValue(PARTS_BIN) == null) {
            return deserialize(record);
        }
        try {
            // Parts are read in order and concatenated, then deserialized once; a missing part
            // makes part null, and the resulting NullPointerException is caught below as a
            // RuntimeException.
            int parts = record.getInt(PARTS_BIN);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int i = 0; i < parts; i++) {
                Record part = aeroClient.getClient().get(readPolicy(), buildKey(setName, key + PART_SUFFIX + i));
                bytes.write((byte[]) part.getValue(VALUE_BIN));
            }
            return serializer.deserialize(bytes.toByteArray());
        } catch (RuntimeException | java.io.IOException e) {
            if (ignoreSplitObjectErrors) {
                LOG.warn("Unable to read split object {} from {}: {}", key, setName, e.getMessage());
                return null;
            }
            throw new F9RuntimeException(e);
        }
    }

    private boolean removeValue(String setName, Object key) {
        // The main record is read first to learn how many part records to delete.
        Record record = aeroClient.getClient().get(readPolicy(), buildKey(setName, key));
        if (record != null && record.getValue(PARTS_BIN) != null) {
            for (int i = 0; i < record.getInt(PARTS_BIN); i++) {
                aeroClient.getClient().delete(writePolicy(), buildKey(setName, key + PART_SUFFIX + i));
            }
        }
        // The main record is deleted last, and its delete result, whether it existed, is the
        // method's result.
        return withRetries(() -> aeroClient.getClient().delete(writePolicy(), buildKey(setName, key)));
    }

    /**
     * The given bins, then one bin per DataStoreSearchableField of a DataStoreSearchable value (an
     * AtomicLong as its number).
     */
    private static Bin[] searchableBins(Object value, Bin... bins) {
        List<Bin> result = new ArrayList<>(Arrays.asList(bins));
        if (value != null && value.getClass().isAnnotationPresent(DataStoreSearchable.class)) {
            try {
                for (Field field : value.getClass().getDeclaredFields()) {
                    if (field.isAnnotationPresent(DataStoreSearchableField.class)) {
                        field.setAccessible(true);
                        Object v = field.get(value);
                        // The bin is named after the Java field, and an AtomicLong is stored as
                        // its current long value.
                        result.add(new Bin(field.getName(), v instanceof AtomicLong ? ((AtomicLong) v).get() : v));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new F9RuntimeException(e);
            }
        }
        return result.toArray(new Bin[0]);
    }

    private Object deserialize(Record record) {
        // Null on a split main record, whose value bin is null.
        byte[] bytes = (byte[]) record.getValue(VALUE_BIN);
        return bytes == null ? null : serializer.deserialize(bytes);
    }

    /**
     * Extends a read record's TTL when reset-on-get is configured.
     */
    private void touch(Key key, Record record) {
        // Touches only when a record was read, reset-on-get is on and a positive TTL is set; a
        // failed touch is logged and does not fail the read.
        if (record != null && isResetTTLOnGet() && getTimeToLiveSeconds() > 0) {
            try {
                aeroClient.getClient().touch(writePolicy(), key);
            } catch (AerospikeException ae) {
                LOG.warn("TTL update of {} for key {} failed: {}", getName(), key, ae.getResultCode());
            }
        }
    }

    private Map<Key, Record> queryByKey1(String key1) {
        Statement statement = new Statement();
        statement.setNamespace(namespace);
        statement.setSetName(getName());
        statement.setFilters(Filter.equal(KEY1_BIN, key1));
        Map<Key, Record> result = new HashMap<>();
        withRetries(() -> {
            result.clear();
            // Uses the client's default query policy, since the policy argument is null.
            try (RecordSet recordSet = aeroClient.getClient().query(null, statement)) {
                while (recordSet.next()) {
                    result.put(recordSet.getKey(), recordSet.getRecord());
                }
            } catch (AerospikeException ae) {
                // A missing index is created, then the error is rethrown so withRetries treats
                // INDEX_NOTFOUND as retryable, sleeps and runs the query again.
                if (ae.getResultCode() == ResultCode.INDEX_NOTFOUND) {
                    createKey1Index();
                }
                throw ae;
            }
            return null;
        });
        return result;
    }

    private void createKey1Index() {
        LOG.info("Creating index on bin {} of {}.{}", KEY1_BIN, namespace, getName());
        try {
            // The index is named after the set plus _index, on bin k1 as a string, and the call
            // blocks until the server reports it complete.
            aeroClient.getClient().createIndex(null, namespace, getName(), getName() + "_index", KEY1_BIN, IndexType.STRING)
                    .waitTillComplete(1000);
        } catch (AerospikeException ae) {
            // A failure is only logged; the retried query decides the outcome.
            LOG.warn("Index creation failed: {}", ae.getMessage());
        }
    }

    /**
     * Runs the call again after sleepBetweenRetries on the retryable result codes (timeout, server
     * busy, device overload, index not found), at most maxRetries times in all; other errors are
     * thrown at once.
     */
    private <T> T withRetries(AerospikeCall<T> call) {
        AerospikeException last = null;
        // Math.max ensures at least one attempt even when maxRetries is 0 or below; maxRetries 3
        // means three attempts and up to three sleeps, including one after the last failure.
        for (int i = 0; i < Math.max(maxRetries, 1); i++) {
            try {
                return call.run();
            } catch (AerospikeException ae) {
                switch (ae.getResultCode()) {
                    case ResultCode.TIMEOUT:
                    case ResultCode.SERVER_ERROR:
                    case ResultCode.KEY_BUSY:
                    case ResultCode.DEVICE_OVERLOAD:
                    case ResultCode.INDEX_NOTFOUND:
                        LOG.warn("Retrying on {} due to aerospike errorcode: {}", getName(), ae.getResultCode());
                        last = ae;
                        sleepBeforeRetry();
                        break;
                    default:
                        throw ae;
                }
            }
        }
        LOG.error("Limit of attempts count was reached. Limit: {}", maxRetries);
        // last is set on every retryable failure, and the loop ends only after one, so it is not
        // null here.
        throw last;
    }

    private void sleepBeforeRetry() {
        try {
            Thread.sleep(sleepBetweenRetries);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the unchecked exception is thrown, so callers
            // further up can still see it.
            Thread.currentThread().interrupt();
            throw new F9RuntimeException(e);
        }
    }

    /**
     * Lets the retry loop wrap any client call; calls with no result return null.
     */
    private interface AerospikeCall<T> {
        T run();
    }

    private Policy readPolicy() {
        // A new policy on each call, so a caller that changes it affects no other operation.
        Policy policy = new Policy();
        policy.maxRetries = maxRetries;
        policy.sleepBetweenRetries = sleepBetweenRetries;
        return policy;
    }

    /**
     * A negative time to live means the record never expires.
     */
    private WritePolicy writePolicy() {
        WritePolicy policy = new WritePolicy();
        policy.maxRetries = maxRetries;
        policy.sleepBetweenRetries = sleepBetweenRetries;
        // Zero passes through unchanged, which the server treats as the namespace's default TTL.
        policy.expiration = getTimeToLiveSeconds() < 0 ? -1 : getTimeToLiveSeconds();
        return policy;
    }

    private Key buildKey(String setName, Object key) {
        // The user key is the serialized key bytes, so two keys address the same record only if
        // their serialized forms are equal.
        return new Key(namespace, setName, serializer.serialize(key));
    }

    private Key buildComboKey(String key1, String key2) {
        // The combo key is the dotted string, e.g. key1 "a" and key2 "b" give the user key "a.b".
        return buildKey(getName(), key1 + "." + key2);
    }

    public ISerializer getSerializer() {
        return serializer;
    }

    public void setAeroClient(AeroClient aeroClient) {
        this.aeroClient = aeroClient;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * Read on every call, so a change affects later keys, scans, queries and index creation.
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public Class<?> getValueType() {
        return valueType;
    }

    public void setValueType(Class<?> valueType) {
        this.valueType = valueType;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setSleepBetweenRetries(int sleepBetweenRetries) {
        this.sleepBetweenRetries = sleepBetweenRetries;
    }

    public void setNearCacheEnabled(boolean nearCacheEnabled) {
        this.nearCacheEnabled = nearCacheEnabled;
    }

    public void setNearCacheGetOpEnabled(boolean nearCacheGetOpEnabled) {
        this.nearCacheGetOpEnabled = nearCacheGetOpEnabled;
    }

    /**
     * The near cache works only once this is set; the enable flags do nothing without it.
     */
    public void setNearCacheStore(HashMapBasedDataStore nearCacheStore) {
        this.nearCacheStore = nearCacheStore;
    }

    /**
     * Null or false turns split logic off.
     */
    public void setUseSplitLogic(Boolean useSplitLogic) {
        this.useSplitLogic = Boolean.TRUE.equals(useSplitLogic);
    }

    /**
     * Unlike the field's default of true, passing null here turns old-store use off.
     */
    public void setReadWriteToOldStore(Boolean readWriteToOldStore) {
        this.readWriteToOldStore = Boolean.TRUE.equals(readWriteToOldStore);
    }

    public void setOldStoreName(String oldStoreName) {
        this.oldStoreName = oldStoreName;
    }

    /**
     * Null turns error-ignoring off, so a split read error then throws F9RuntimeException.
     */
    public void setIgnoreSplitObjectErrors(Boolean ignoreSplitObjectErrors) {
        this.ignoreSplitObjectErrors = Boolean.TRUE.equals(ignoreSplitObjectErrors);
    }
}
