/*
 * Converts between Aerospike records and maps of named values, storing each non-key value as bytes
 * from the injected serializer and reading it back the same way. toBins and toEmptyBins put the
 * two key bins first, then one bin per entry. toMaps indexes each record's map by its second key
 * bin's string.
 */
package com.syratec.core.data.store.connector;

import com.aerospike.client.Bin;
import com.aerospike.client.Key;
import com.aerospike.client.Record;
import com.aerospike.client.query.RecordSet;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.serialize.ISerializer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BinsConverter {

    private static final ILogger LOG = Log4jLogger.build(BinsConverter.class);

    /**
     * The two leading slots of every bin array built here hold the key bins, so entry bins start
     * at this index.
     */
    private static final int KEYS_BIN_COUNT = 2;

    private final String key1BinName;
    private final String key2BinName;

    /**
     * Both key bin names; toMaps skips them so the string-valued key bins never reach the byte
     * deserializer.
     */
    private final Set<String> excludedKeysBins;
    private final ISerializer serializer;

    public BinsConverter(ISerializer serializer, String key1BinName, String key2BinName) {
        this.serializer = serializer;
        this.key1BinName = key1BinName;
        this.key2BinName = key2BinName;

        excludedKeysBins = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(key1BinName, key2BinName)));
    }

    /**
     * Consumes the record set until next() returns false; a later record with the same second-key
     * value replaces an earlier one.
     */
    public Map<String, Map<String, Object>> toMaps(RecordSet recordSet) {
        final Map<String, Map<String, Object>> results = new HashMap<>();

        while (recordSet.next()) {
            Key key = recordSet.getKey();
            LOG.trace("deserialize record key: {}", key);
            Record record = recordSet.getRecord();
            String key2 = (String) record.getValue(key2BinName);
            results.put(key2, toMap(record, excludedKeysBins));
        }

        return results;
    }

    public Map<String, Object> toMap(Record record) {
        return toMap(record, Collections.emptySet());
    }

    /**
     * Returns null for a null record; otherwise every bin not excluded is cast to byte[], so a bin
     * of any other type makes the cast throw.
     */
    public Map<String, Object> toMap(Record record, Set<String> excludedBins) {
        if (record == null) {
            return null;
        }

        Map<String, Object> entries = new HashMap<>();
        for (Map.Entry<String, Object> bin : record.bins.entrySet()) {
            if (!excludedBins.contains(bin.getKey())) {
                entries.put(bin.getKey(),
                        serializer.deserialize((byte[]) bin.getValue())
                );
            }
        }
        return entries;
    }

    public Bin[] toBins(String key1, String key2, Map<String, Object> entries) {
        // For example, three entries give five slots: key bins at 0 and 1, entries at 2 to 4 in
        // the map's iteration order.
        Bin[] bins = new Bin[entries.size() + KEYS_BIN_COUNT];
        bins[0] = new Bin(key1BinName, key1);
        bins[1] = new Bin(key2BinName, key2);
        int i = KEYS_BIN_COUNT;
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            bins[i] = new Bin(entry.getKey(), serializer.serialize(entry.getValue()));
            i++;
        }

        return bins;
    }

    public Bin[] toEmptyBins(String key1, String key2, Set<String> entries) {
        Bin[] bins = new Bin[entries.size() + KEYS_BIN_COUNT];
        bins[0] = new Bin(key1BinName, key1);
        bins[1] = new Bin(key2BinName, key2);
        int i = KEYS_BIN_COUNT;
        for (String entry : entries) {
            // The cast selects the String constructor so the named bin carries a null value.
            bins[i] = new Bin(entry, (String) null);
            i++;
        }

        return bins;
    }

}
