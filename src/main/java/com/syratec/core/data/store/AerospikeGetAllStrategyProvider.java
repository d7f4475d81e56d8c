/*
 * Picks, by a configured name, how a store's get-all lookup reads records through an
 * IAerospikeConnector, and returns that choice as a lambda. The two single-source strategies pass
 * straight to the connector's scan or index lookup. The combined strategy runs both lookups,
 * compares them key by key through diff and insertDiff, and logs a warning with up to three
 * example differences. It then returns the scan result.
 */
package com.syratec.core.data.store;

import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

public class AerospikeGetAllStrategyProvider {
    private static final ILogger LOG = Log4jLogger.build(AerospikeGetAllStrategyProvider.class);

    private AerospikeGetAllStrategyProvider() {}
    
    private static final String SCAN_ONLY_NAME = "ScanOnly";
    private static final String SCAN_AND_SECONDARY_INDEX_NAME = "ScanAndSecondaryIndex";
    /**
     * Caps how many difference lines go into the warning; the full count of differences is still
     * reported.
     */
    private static final int NUMBER_OF_DELTA_ENTRIES = 3;
       
    @SuppressWarnings("unchecked")
    public static <V> IAerospikeGetAllStrategy<V> get(String name) {
        LOG.trace("get(name='<>')", name);
        if (SCAN_ONLY_NAME.equals(name))
            return LOG.traceExit("get returns '<>'", getScanStrategy());
        else if (SCAN_AND_SECONDARY_INDEX_NAME.equals(name))
            return LOG.traceExit("get returns '<>'", getScanAndSecondaryStrategy());
        else // default #getAll uses secondary index
            return LOG.traceExit("get returns '<>'", getSecondaryIndexStrategy());
    }
    
    /**
     * storeName is ignored here and in the index-only strategy; only the combined strategy uses
     * it, for its warning.
     */
    private static <V> IAerospikeGetAllStrategy<V> getScanStrategy() {
        LOG.trace("getScanStrategy()");
        return LOG.traceExit("getScanStrategy returns '<>'", (storeName, connector, secondaryKeyString) -> connector.scanAll(secondaryKeyString));
    }

    public static <V> IAerospikeGetAllStrategy<V> getSecondaryIndexStrategy() {
        LOG.trace("getSecondaryIndexStrategy()");
        return LOG.traceExit("getSecondaryIndexStrategy returns '<>'", (storeName, connector, secondaryKeyString) -> connector.getAll(secondaryKeyString));
    }

    private static <V> IAerospikeGetAllStrategy<V> getScanAndSecondaryStrategy() {
        LOG.trace("getScanAndSecondaryStrategy()");
        return LOG.traceExit("getScanAndSecondaryStrategy returns '<>'", (storeName, connector, secondaryKeyString) -> {

            // Both lookups run on every call, index first, so this strategy costs an index query
            // plus a full scan.
            Map<String, V> indexResult = connector.getAll(secondaryKeyString);
            Map<String, V> scanResult = connector.scanAll(secondaryKeyString);

            int scanSize = scanResult.size();
            int indexSize = indexResult.size();

            ArrayList<String> delta = diff(indexResult, scanResult);
            // diff returns null rather than an empty list when the two results agree, so null here
            // means no warning.
            if (delta != null) {
                StringBuilder deltaMessage = new StringBuilder("number: " + delta.size() + " delta examples: ");
                // Appends min(size, 3) examples, each followed by ", "; for five differences the
                // message reads "number: 5 delta examples: d0, d1, d2, ".
                for (int i = 0; i < (delta.size() < NUMBER_OF_DELTA_ENTRIES ? delta.size() : NUMBER_OF_DELTA_ENTRIES); i++) {
                    deltaMessage.append(delta.get(i)).append(", ");
                }
                LOG.warn("GET_ALL on {} differs: scan size {}, index size{}, delta {}", storeName, scanSize, indexSize, deltaMessage.toString());
            }
            // Callers get the scan result even when the index disagrees; the index result only
            // feeds the comparison.
            return LOG.traceExit("getScanAndSecondaryStrategy returns '<>'", scanResult);
        });
    }

    /**
     * Creates the list on the first difference, which is why diff can end with null.
     */
    private static <V> ArrayList<String> insertDiff(ArrayList<String> dest, String key, V scanValue, V indexValue) {
        LOG.trace("insertDiff(dest='<>', key='<>', scanValue='<>', indexValue='<>')", dest, key, scanValue, indexValue);
        if (dest == null){
            dest = new ArrayList<>();
        }
        dest.add("key: " + key + " scan value: " + scanValue + " sec. index value: " + indexValue);
        return LOG.traceExit("insertDiff returns '<>'", dest);
    }

    private static <V> ArrayList<String> diff(Map<String, V> index, Map<String, V> scan){
        LOG.trace("diff(index='<>', scan='<>')", index, scan);
        ArrayList<String> delta = null;
        // Each scan key is removed from the index map as it is matched, so after this loop the
        // caller's indexResult holds only keys the scan did not return.
        for(Entry<String, V> e: scan.entrySet()) {
            String key = e.getKey();
            V scanObj = e.getValue();
            V indexObj = index.remove(key);

            // Objects.equals is null-safe, so a scan key absent from the index compares against
            // null and is reported, unless its scan value is null too.
            if (!Objects.equals(scanObj, indexObj)){
                delta = insertDiff(delta, key, scanObj, indexObj);
            }
        }

        // Keys only the index returned are reported with a null scan value; scan {a:1,b:2} against
        // index {a:1,c:3} yields "b" with index null and "c" with scan null.
        for(Entry<String, V> e: index.entrySet()){
            delta = insertDiff(delta, e.getKey(), null, e.getValue());
        }
        return LOG.traceExit("diff returns '<>'", delta);
    }
}
