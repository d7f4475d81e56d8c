/*
 * Stand-in for the Aerospike server, which cannot be had here: an in-memory IAerospikeClient that
 * serves the client calls the project's code makes (put, get, batch get, header get, delete,
 * touch, scan, query), with record generations, TTLs (lazy expiry), create-only and
 * generation-checked writes and the server's result codes. The Spring context hands it to
 * AeroClient through setClient. Every AerospikeClient operation is final in client 4.2.3, so the
 * stand-in is a dynamic proxy of the interface rather than a subclass; any other call fails with
 * UnsupportedOperationException (createIndex among them: the code calls it only after an
 * index-not-found error, which the stand-in never raises, as it queries without indexes).
 */
package com.syratec.standin.aerospike;

import com.aerospike.client.AerospikeException;
import com.aerospike.client.Bin;
import com.aerospike.client.IAerospikeClient;
import com.aerospike.client.Key;
import com.aerospike.client.Record;
import com.aerospike.client.ResultCode;
import com.aerospike.client.ScanCallback;
import com.aerospike.client.Value;
import com.aerospike.client.policy.GenerationPolicy;
import com.aerospike.client.policy.RecordExistsAction;
import com.aerospike.client.policy.WritePolicy;
import com.aerospike.client.query.Filter;
import com.aerospike.client.query.KeyRecord;
import com.aerospike.client.query.QueryExecutor;
import com.aerospike.client.query.QueryRecordExecutor;
import com.aerospike.client.query.RecordSet;
import com.aerospike.client.query.Statement;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records sit in one map keyed by namespace and key digest. A read drops an expired record when it
 * meets it, and writes and touches take the instance lock. It departs from the server in one more
 * way: the policy argument of get, getHeader and scanAll is never read, so timeouts, read modes
 * and a ScanPolicy with includeBinData turned off change nothing here.
 */
public final class InMemoryAerospikeClient implements InvocationHandler {

    /**
     * Record expirations are counted in seconds from 2010-01-01, as the server does.
     */
    private static final long AEROSPIKE_EPOCH_START = 1262304000L;

    private static final class StoredRecord {
        final Key key;
        final Map<String, Object> bins;
        final int generation;
        final long expiresAtMillis; // 0 = never

        StoredRecord(Key key, Map<String, Object> bins, int generation, long expiresAtMillis) {
            this.key = key;
            this.bins = bins;
            this.generation = generation;
            this.expiresAtMillis = expiresAtMillis;
        }

        boolean isExpired() {
            return expiresAtMillis != 0 && expiresAtMillis <= System.currentTimeMillis();
        }

        Record toRecord(String[] binNames, boolean withBins) {
            Map<String, Object> result = null;
            if (withBins) {
                result = new HashMap<>();
                for (Map.Entry<String, Object> bin : bins.entrySet()) {
                    if (binNames == null || binNames.length == 0 || Arrays.asList(binNames).contains(bin.getKey())) {
                        // each read gets its own copy of a blob, as from the server
                        result.put(bin.getKey(), bin.getValue() instanceof byte[] ? ((byte[]) bin.getValue()).clone() : bin.getValue());
                    }
                }
            }
            int expiration = expiresAtMillis == 0 ? 0 : (int) (expiresAtMillis / 1000 - AEROSPIKE_EPOCH_START);
            return new Record(result, generation, expiration);
        }
    }

    private final Map<String, StoredRecord> records = new ConcurrentHashMap<>();

    private InMemoryAerospikeClient() {
    }

    public static IAerospikeClient newClient() {
        return (IAerospikeClient) Proxy.newProxyInstance(IAerospikeClient.class.getClassLoader(),
                new Class<?>[] {IAerospikeClient.class}, new InMemoryAerospikeClient());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        Class<?>[] types = method.getParameterTypes();
        switch (name) {
            case "isConnected":
                return true;
            case "close":
                return null;
            case "toString":
                return "InMemoryAerospikeClient[" + records.size() + " records]";
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "put":
                if (types.length == 3 && types[1] == Key.class) {
                    put((WritePolicy) args[0], (Key) args[1], (Bin[]) args[2]);
                    return null;
                }
                break;
            case "get":
                if (types.length >= 2 && types[1] == Key.class) {
                    return get((Key) args[1], types.length == 3 ? (String[]) args[2] : null, true);
                }
                if (types.length >= 2 && types[1] == Key[].class) {
                    Key[] keys = (Key[]) args[1];
                    Record[] result = new Record[keys.length];
                    for (int i = 0; i < keys.length; i++) {
                        result[i] = get(keys[i], types.length == 3 ? (String[]) args[2] : null, true);
                    }
                    return result;
                }
                break;
            case "getHeader":
                if (types[1] == Key.class) {
                    return get((Key) args[1], null, false);
                }
                if (types[1] == Key[].class) {
                    Key[] keys = (Key[]) args[1];
                    Record[] result = new Record[keys.length];
                    for (int i = 0; i < keys.length; i++) {
                        result[i] = get(keys[i], null, false);
                    }
                    return result;
                }
                break;
            case "delete":
                if (types.length == 2 && types[1] == Key.class) {
                    // The WritePolicy in args[0] is ignored, so a delete under EXPECT_GEN_EQUAL
                    // removes the record whatever its generation, where the server refuses the
                    // delete when the generation does not match.
                    return live((Key) args[1]) != null & records.remove(id((Key) args[1])) != null;
                }
                break;
            case "touch":
                if (types.length == 2 && types[1] == Key.class) {
                    // The generation check of the policy is not applied to a touch here, unlike on
                    // the server; only its expiration is used.
                    touch((WritePolicy) args[0], (Key) args[1]);
                    return null;
                }
                break;
            case "scanAll":
                if (types.length == 5 && types[3] == ScanCallback.class) {
                    scanAll((String) args[1], (String) args[2], (ScanCallback) args[3], (String[]) args[4]);
                    return null;
                }
                break;
            case "query":
                if (types.length == 2 && types[1] == Statement.class) {
                    return query((Statement) args[1]);
                }
                break;
            default:
        }
        throw new UnsupportedOperationException("Not served by the in-memory Aerospike stand-in: " + method);
    }

    private static String id(Key key) {
        StringBuilder sb = new StringBuilder(key.namespace).append('|');
        for (byte b : key.digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private StoredRecord live(Key key) {
        StoredRecord record = records.get(id(key));
        if (record != null && record.isExpired()) {
            records.remove(id(key), record);
            return null;
        }
        return record;
    }

    /**
     * 0 keeps no expiry (no namespace default here), -1 never expires, -2 keeps the current
     * expiry, a positive value is seconds from now.
     */
    private static long expiresAt(WritePolicy policy, StoredRecord current) {
        int expiration = policy == null ? 0 : policy.expiration;
        if (expiration == -2) {
            return current == null ? 0 : current.expiresAtMillis;
        }
        return expiration > 0 ? System.currentTimeMillis() + expiration * 1000L : 0;
    }

    private synchronized void put(WritePolicy policy, Key key, Bin[] bins) {
        StoredRecord current = live(key);
        RecordExistsAction action = policy == null || policy.recordExistsAction == null ? RecordExistsAction.UPDATE : policy.recordExistsAction;
        if (current != null && action == RecordExistsAction.CREATE_ONLY) {
            throw new AerospikeException(ResultCode.KEY_EXISTS_ERROR);
        }
        if (current == null && (action == RecordExistsAction.UPDATE_ONLY || action == RecordExistsAction.REPLACE_ONLY)) {
            throw new AerospikeException(ResultCode.KEY_NOT_FOUND_ERROR);
        }
        // Only EXPECT_GEN_EQUAL is checked. Under EXPECT_GEN_GT the server writes only when the
        // given generation is greater than the stored one, but here such a write always goes
        // through.
        if (policy != null && policy.generationPolicy == GenerationPolicy.EXPECT_GEN_EQUAL
                && (current == null ? 0 : current.generation) != policy.generation) {
            throw new AerospikeException(ResultCode.GENERATION_ERROR);
        }
        Map<String, Object> values = new HashMap<>();
        if (current != null && action != RecordExistsAction.REPLACE && action != RecordExistsAction.REPLACE_ONLY) {
            values.putAll(current.bins);
        }
        for (Bin bin : bins) {
            Object value = bin.value == null ? null : bin.value.getObject();
            if (value == null) {
                values.remove(bin.name);
            } else {
                values.put(bin.name, value instanceof Integer || value instanceof Short || value instanceof Byte
                        ? Long.valueOf(((Number) value).longValue()) : value);
            }
        }
        if (values.isEmpty()) {
            records.remove(id(key));
            return;
        }
        records.put(id(key), new StoredRecord(key, values, current == null ? 1 : current.generation + 1, expiresAt(policy, current)));
    }

    private Record get(Key key, String[] binNames, boolean withBins) {
        StoredRecord record = live(key);
        return record == null ? null : record.toRecord(binNames, withBins);
    }

    private synchronized void touch(WritePolicy policy, Key key) {
        StoredRecord current = live(key);
        if (current == null) {
            throw new AerospikeException(ResultCode.KEY_NOT_FOUND_ERROR);
        }
        records.put(id(key), new StoredRecord(current.key, current.bins, current.generation + 1, expiresAt(policy, current)));
    }

    private List<StoredRecord> inSet(String namespace, String setName) {
        List<StoredRecord> result = new ArrayList<>();
        for (String id : new ArrayList<>(records.keySet())) {
            StoredRecord record = records.get(id);
            if (record != null && live(record.key) != null && namespace.equals(record.key.namespace)
                    && (setName == null || setName.equals(record.key.setName))) {
                result.add(record);
            }
        }
        return result;
    }

    private void scanAll(String namespace, String setName, ScanCallback callback, String[] binNames) {
        for (StoredRecord record : inSet(namespace, setName)) {
            callback.scanCallback(record.key, record.toRecord(binNames, true));
        }
    }

    /**
     * Serves an equality or range filter on one bin (or the whole set without a filter). The
     * RecordSet is filled up front; it is built through the client's own non-public constructor
     * with an idle executor, since no query runs on a server.
     */
    private RecordSet query(Statement statement) throws ReflectiveOperationException {
        Filter filter = statement.getFilter();
        List<KeyRecord> matches = new ArrayList<>();
        for (StoredRecord record : inSet(statement.getNamespace(), statement.getSetName())) {
            if (filter == null || matches(filter, record.bins)) {
                matches.add(new KeyRecord(record.key, record.toRecord(statement.getBinNames(), true)));
            }
        }
        Object executor = unsafe().allocateInstance(QueryRecordExecutor.class);
        Field done = QueryExecutor.class.getDeclaredField("done");
        done.setAccessible(true);
        done.set(executor, new AtomicBoolean(true));
        Constructor<RecordSet> constructor = RecordSet.class.getDeclaredConstructor(QueryExecutor.class, int.class);
        constructor.setAccessible(true);
        RecordSet recordSet = constructor.newInstance(executor, matches.size() + 1);
        Method put = RecordSet.class.getDeclaredMethod("put", KeyRecord.class);
        put.setAccessible(true);
        for (KeyRecord keyRecord : matches) {
            put.invoke(recordSet, keyRecord);
        }
        put.invoke(recordSet, RecordSet.END);
        return recordSet;
    }

    /**
     * Only the filter's bin name and its begin and end values are read, not its collection type. A
     * filter on list elements or map keys or values is therefore matched against the whole bin
     * value, where the server matches inside the collection.
     */
    private static boolean matches(Filter filter, Map<String, Object> bins) throws ReflectiveOperationException {
        Object value = bins.get(field(filter, "name"));
        Value begin = (Value) field(filter, "begin");
        Value end = (Value) field(filter, "end");
        if (value instanceof Long && begin.getObject() instanceof Long) {
            long v = (Long) value;
            return v >= (Long) begin.getObject() && v <= (Long) end.getObject();
        }
        return value != null && value.equals(begin.getObject());
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static sun.misc.Unsafe unsafe() throws ReflectiveOperationException {
        Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return (sun.misc.Unsafe) field.get(null);
    }
}
