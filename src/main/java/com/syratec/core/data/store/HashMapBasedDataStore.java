/*
 * Keeps an in-memory key-value store with a time-to-live on each entry, in one ConcurrentHashMap
 * shared by two key shapes. Single keys map to a HashMapValue holder, and combo keys map key1 to
 * an inner map from key2 to holders. Reads check age against the configured TTL through checkTtl
 * and may refresh the timestamp. Single-key reads fall back to the loader on a miss. Expired
 * single-key entries are also removed in bulk by runTTLCleanup, which skips inner combo maps.
 */
package com.syratec.core.data.store;

import com.syratec.core.data.DataStoreConfiguration;
import com.syratec.core.data.IComboKeyDataStore;
import com.syratec.core.data.IDataLoader;
import com.syratec.core.data.IDataStoreManager;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unchecked")
public class HashMapBasedDataStore extends AbstractDataStore implements IComboKeyDataStore {
    private static final ILogger LOG = Log4jLogger.build(HashMapBasedDataStore.class);

    // The store cannot be serializable as is.
    // Another implementation can be implemented to satisfy IDataStore but making it Serializable
    // To be able to do that it has to replace underlying maps with another Serializable type or
    // remove generic element.

    private static final String KEY_CANT_BE_NULL = "key can't be null";
    
    /**
     * Holds either HashMapValue or a ConcurrentHashMap<String,Object> of HashMapValue; a string
     * used as key1 and the same string used as a single key share one slot.
     */
    private final Map<Object, Object> map = new ConcurrentHashMap<>();

    public HashMapBasedDataStore() {
        super();
    }

    /**
     * addToManager runs last, after name, configuration, key type, manager and loader are set.
     */
    public HashMapBasedDataStore(String name, DataStoreConfiguration dataStoreConfiguration, Class<?> keyType,
                                 IDataStoreManager dataStoreManager, IDataLoader loader) {
        this();
        LOG.info("HashMapBasedDataStore.init: name={}, dataStoreConfiguration={}",name,dataStoreConfiguration);
        setName(name);
        setDataStoreConfiguration(dataStoreConfiguration);
        setKeyType(keyType);
        setDataStoreManager(dataStoreManager);
        setLoader(loader);
        addToManager();
    }

    @Override
    public boolean put(Object key, Object value) {
        LOG.trace("put(key='<>', value='[]')", key, value);
        if (key == null) {
            throw new F9RuntimeException(KEY_CANT_BE_NULL);
        }
        
        // A null value deletes instead of storing, so a later get sees a miss and may call the
        // loader.
        if(value == null){
            map.remove(key);
        }else{        
            // Each put stores a fresh holder, so a conditional remove(key, oldHolder) elsewhere no
            // longer matches and leaves the new value in place.
            map.put(key, new HashMapValue(value));
        }      
        return LOG.traceExit("put returns '<>'", true);
    }

    @Override
    public Object get(Object key) {
        LOG.trace("get(key='<>')", key);
        if (key == null) {
            throw new F9RuntimeException(KEY_CANT_BE_NULL);
        }
        
        HashMapValue mapValue = (HashMapValue)map.get(key);
        // checkTtl is false for a missing holder as well as an expired one, so both take the
        // loader-or-remove branch.
        if (checkTtl(mapValue)){      
            if (isResetTTLOnGet())
                mapValue.setTime(System.currentTimeMillis());
            return LOG.traceExit("get returns '[]'", mapValue.getValue());
        }else {
            if(getLoader()!=null){
                Object retValue = getLoader().load(key);
                if(retValue!=null){
                    // Storing through put gives the loaded value a fresh holder; a null load is
                    // returned but not stored.
                    put(key, retValue);
                }
                return LOG.traceExit("get returns '[]'", retValue);
            }else{              
                // Conditional remove deletes only the holder that was read, so a value put by
                // another thread in between survives.
                map.remove(key, mapValue);
                return LOG.traceExit("get returns '[]'", null);
            }
        }
    }

    @Override
    public boolean put(Object key, Object value, boolean onlyCreate) {
        LOG.trace("put(key='<>', value='[]', onlyCreate='<>')", key, value, onlyCreate);
        throw new UnsupportedOperationException();
    }

    @Override
    public Object remove(Object key) {
        LOG.trace("remove(key='<>')", key);
        if (key == null) {
            // Unlike the other methods, a null key returns null here instead of throwing.
            return LOG.traceExit("remove returns '[]'", null);
        }
        
        HashMapValue mapValue =  (HashMapValue)map.remove(key);
        return LOG.traceExit("remove returns '[]'", mapValue != null ? mapValue.getValue() : null);
    }

    /**
     * Removes single-key entries older than the TTL and does nothing when the TTL is zero or
     * negative; combo-key inner maps are not HashMapValue and are left alone. With a TTL of 1000
     * ms and an entry stamped at t=0, a run at t=1001 removes it and a run at t=1000 keeps it.
     */
    public void runTTLCleanup(){
        LOG.trace("runTTLCleanup()");
        if (map.isEmpty()){
            LOG.traceExit("runTTLCleanup returns", null);
            return;
        }
      
        // Entries are collected first and removed after the scan, only if still mapped to the same value.
        Map<Object, Object> remove = new HashMap<>();
 
        for(Entry<Object,Object> entries : map.entrySet()){          
            Object value = entries.getValue();
            if(value == null){
                continue;
            }
            
            if(value instanceof  HashMapValue){
                HashMapValue mapValue = (HashMapValue)value;
                if(getTimeToLiveMilliSeconds()>0 && (System.currentTimeMillis()-mapValue.getTime() > getTimeToLiveMilliSeconds())){
                    remove.put(entries.getKey(), mapValue);
                }
            }
            
        }
        
        if(!remove.isEmpty()){
            for(Entry<Object,Object> expired : remove.entrySet()){
                // The two-argument remove skips keys whose holder was replaced since the scan.
                map.remove(expired.getKey(), expired.getValue());
            }
        }
        LOG.traceExit("runTTLCleanup returns", null);
    }

    @Override
    public boolean put(String key1, String key2, Object value) {
        LOG.trace("put(key1='<>', key2='<>', value='[]')", key1, key2, value);
        // A null value throws here, whereas single-key put treats null as a delete.
        if (key1 == null || key2 == null || value == null) {
            throw new F9RuntimeException("Key or Value can't be null");
        }
        // compute keeps an existing inner map or installs a new one atomically. If key1 held a
        // single-key holder, that value is replaced: put("a", v) then put("a","b",w) leaves "a"
        // mapped to {b:w}.
        Map<String,Object> m = (Map<String,Object>) map.compute(key1, (k, v) -> (v instanceof Map) ? v : new ConcurrentHashMap<String,Object>());
        m.put(key2, new HashMapValue(value));
        
        return LOG.traceExit("put returns '<>'", true);
    }

    private boolean checkTtl(HashMapValue mapValue){
        LOG.trace("checkTtl(mapValue='<>')", mapValue);
        // An entry is live when the TTL is negative (never expires) or its age is strictly below
        // the TTL. With a TTL of 1000, an entry stamped 999 ms ago is live and one stamped 1000 ms
        // ago is not. With a TTL of 0, no non-negative age passes, so every entry reads as
        // expired.
        return LOG.traceExit("checkTtl returns '<>'", (mapValue!=null && (getTimeToLiveMilliSeconds() < 0 ||
                (System.currentTimeMillis()-mapValue.getTime()) < getTimeToLiveMilliSeconds())));
    }

    @Override
    public Object get(String key1, String key2) {
        LOG.trace("get(key1='<>', key2='<>')", key1, key2);
        if (key1 == null || key2 == null) {
            throw new F9RuntimeException(KEY_CANT_BE_NULL);
        }
        if (!map.containsKey(key1)) {
            return LOG.traceExit("get returns '[]'", null);
        } 
       
        Map<String,Object> m = null;
        Object obj = map.get(key1);
        if(obj!=null&& obj instanceof Map){
            m = (Map<String,Object>)obj;
        }
        if (m != null) {
            HashMapValue mapValue = (HashMapValue)m.get(key2);
            // Expired inner entries read as null but stay in the inner map; only remove and
            // removeAll take them out.
            if (checkTtl(mapValue)){
                if(isResetTTLOnGet()){
                    mapValue.setTime(System.currentTimeMillis());
                }
                return LOG.traceExit("get returns '[]'", mapValue.getValue());
            }else {
                return LOG.traceExit("get returns '[]'", null);
            }
        }
        return LOG.traceExit("get returns '[]'", null);
    }

    @Override
    public Map<String, Object> getAll(String key1) {
        LOG.trace("getAll(key1='<>')", key1);
        if (key1 == null) {
            throw new F9RuntimeException(KEY_CANT_BE_NULL);
        }

        // Builds a new HashMap of unwrapped values, empty when key1 is absent or holds a
        // single-key value; changes to it do not reach the store.
        Map<String, Object> result = new HashMap<>();

        Object obj = map.get(key1);

        if(obj!=null&& obj instanceof Map){
            Map<String,Object> m = (Map<String,Object>)obj;
            for(Entry<String,Object> entries : m.entrySet()){
                Object value = entries.getValue();
                if(value != null && value instanceof HashMapValue){
                    HashMapValue mapValue = (HashMapValue)value;
                    if(checkTtl(mapValue)){
                        // With reset-on-get on, every returned entry has its TTL refreshed, so one
                        // getAll keeps the whole group alive.
                        if(isResetTTLOnGet()){
                            mapValue.setTime(System.currentTimeMillis());
                        }
                        result.put(entries.getKey(), mapValue.getValue());
                    }
                }
            }
        } 

        return LOG.traceExit("getAll returns '[]'", result);
    }

    @Override
    public boolean remove(String key1, String key2) {
        LOG.trace("remove(key1='<>', key2='<>')", key1, key2);
        if (key1 == null || key2 == null) {
            throw new F9RuntimeException(KEY_CANT_BE_NULL);
        }
        if (!map.containsKey(key1)) {
            return LOG.traceExit("remove returns '<>'", false);
        } else {
            Map<String,Object> m = null;
            Object obj = map.get(key1);
            if(obj!=null&& obj instanceof Map){
                m = (Map<String,Object>)obj;
                // Only the inner entry goes; the inner map stays under key1 even when it becomes
                // empty.
                boolean del = m.remove(key2) != null;            
                return LOG.traceExit("remove returns '<>'", del);
            }else{
                return LOG.traceExit("remove returns '<>'", false);
            }
        }
    }

    @Override
    public boolean removeAll(String key1) {
        LOG.trace("removeAll(key1='<>')", key1);
        if (key1 == null) {
            throw new F9RuntimeException(KEY_CANT_BE_NULL);
        }
        // Drops the whole key1 slot, including a single-key value stored under the same string.
        return LOG.traceExit("removeAll returns '<>'", map.remove(key1) != null);       
    }

    @Override
    public boolean resetTtl(String key1, String key2) {
        LOG.trace("resetTtl(key1='<>', key2='<>')", key1, key2);
        throw new UnsupportedOperationException();
    }

    @Override
    public <K, V> Map<K, V> getBatch(Collection<K> keys) {
        LOG.trace("getBatch(keys='<>')", keys);
        Map<K, V> res = new HashMap<>();
        // Each key goes through get, so TTL, reset and loader rules apply per key. Keys without a
        // value map to null, and duplicate keys collapse into one entry.
        for (K key: keys ) {
            res.put(key, (V) get(key));
        }
        return LOG.traceExit("getBatch returns '[]'", res);
    }

    /**
     * Overwrites a holder's timestamp directly and ignores a missing key1, a non-map slot or a
     * missing key2. Setting the time to now minus the TTL makes the entry read as expired at once.
     */
    protected void setTimeForObject(long time, String key1, String key2) {
        LOG.trace("setTimeForObject(time='<>', key1='<>', key2='<>')", time, key1, key2);
        if (key1 == null || key2 == null) {
            throw new F9RuntimeException(KEY_CANT_BE_NULL);
        }

        if(!map.containsKey(key1)){
            LOG.traceExit("setTimeForObject returns", null);
            return;
        }

        Map<String,Object> m = null;
        Object obj = map.get(key1);
        if(obj!=null&& obj instanceof Map){
            m = (Map<String,Object>)obj;
        }
        if(m!=null){
            HashMapValue mapValue =  (HashMapValue)m.get(key2);
            if(mapValue!=null){
                mapValue.setTime(time);
            }
        }
        LOG.traceExit("setTimeForObject returns", null);
    }

    /**
     * Single-key counterpart; a missing key is ignored.
     */
    protected void setTimeForObject(long time, String key) {
        LOG.trace("setTimeForObject(time='<>', key='<>')", time, key);
        if (key == null) {
            throw new F9RuntimeException(KEY_CANT_BE_NULL);
        }
        
        HashMapValue mapValue =  (HashMapValue)map.get(key);
        if(mapValue!=null){
            mapValue.setTime(time);
        }
        LOG.traceExit("setTimeForObject returns", null);
    }

}
