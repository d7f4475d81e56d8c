/*
 * Wraps an Aerospike-backed store with a local time-limited cache that also remembers null
 * results. Writes go to Aerospike first and update the local map only when they succeed. Reads
 * serve a local entry younger than refreshTime, and otherwise fetch from Aerospike and cache
 * whatever comes back. The Aerospike store is built in init, after Spring injects the client,
 * manager and context, so every data operation requires init to have run. Entries leave the map
 * only through remove; an expired one stays until a read replaces it.
 */
package com.syratec.core.data;

import com.syratec.core.data.store.AerospikeDataStore;
import com.syratec.core.data.store.AerospikeGetAllStrategyProvider;
import com.syratec.core.data.store.connector.AeroClient;
import com.syratec.core.data.store.connector.AerospikeConnector;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class NullableNearCacheStore implements IDataStore, ApplicationContextAware {
    private static final ILogger LOG = Log4jLogger.build(NullableNearCacheStore.class);
    
    private ApplicationContext applicationContext;

    AerospikeDataStore aeroStore;
    private String name;
    private Class<?> valueType;
    private int maxRetries = 3;
    private int sleepBetweenRetries = 2000;
    
    /**
     * Values are wrapped in Item because ConcurrentHashMap rejects null values, and a cached miss
     * must be storable.
     */
    Map<Object, Item>map = new ConcurrentHashMap<Object, Item>();
    
    /**
     * 3 × 60 × 1000 = 180,000 ms, the lifetime of each cached entry.
     */
    int refreshTime = 3*60 * 1000; //3 minutes in millis

    @Resource(name = "aeroClient")
    private AeroClient aeroClient;
    @Resource(name = "dataStoreManager")
    private DataStoreManager dataStoreManager;
    
    public NullableNearCacheStore(String name, Class<?> valueType) {
        super();
        this.name = name;
        this.valueType = valueType;
    }

    @PostConstruct
    public void init() {
        aeroStore = aerospikeDataStore();
    }
    
    /**
     * The store built here has a fixed configuration. It uses TTL -1, never resets the TTL on get,
     * and has no loader and no near cache. It always uses the secondary-index getAll strategy and
     * reports String keys.
     */
    private AerospikeDataStore aerospikeDataStore() {
        if(aeroStore != null && aeroStore.getName() != null && getName() != null && aeroStore.getName().equals(getName()))
            return aeroStore;
        
        AerospikeConnector ac = new AerospikeConnector();
        ac.setName(getName());
        ac.setAeroClient(aeroClient);
        ac.setTimeToLiveSeconds(-1);
        ac.setResetTTLOnGet(false);
        ac.setValueType(valueType);
        
        ac.setMaxRetries(maxRetries);
        ac.setSleepBetweenRetries(sleepBetweenRetries);
        
        ac.setNearCacheEnabled(false);
        ac.setNearCacheGetOpEnabled(false);
        
        applicationContext.getAutowireCapableBeanFactory().autowireBean(ac);
        applicationContext.getAutowireCapableBeanFactory().initializeBean(ac, AerospikeConnector.class.getName());

        aeroStore = new AerospikeDataStore(getName(), ac, getKeyType(), dataStoreManager, null, AerospikeGetAllStrategyProvider.getSecondaryIndexStrategy());

        return aeroStore;
    }
    
    /**
     * Each write restarts the entry's lifetime; for example, at time 1,000,000 ms the entry
     * expires at 1,180,000 ms.
     */
    private void updateCache(Object key, Object value){
        Item item = new Item();
        item.value = value;
        item.expiredTime = System.currentTimeMillis() + refreshTime;
        map.put(key, item);
    }

    @Override
    public boolean put(Object key, Object value) {
        // When Aerospike rejects the write, the local entry keeps its previous value.
        if (aeroStore.put(key, value)) {
            updateCache(key, value);
            return true;
        }
        return false;
    }

    @Override
    public Object get(Object key) {
        LOG.trace("get key: {}", key);
        Item item = map.get(key);
        if (item != null && item.expiredTime > System.currentTimeMillis()) {
            return item.value;
        }

        // A null result is cached too, so a missing key reaches Aerospike at most once per refresh
        // period.
        Object obj = aeroStore.get(key);
        updateCache(key, obj);
        return obj;
    }

    @Override
    public boolean put(Object key, Object value, boolean onlyCreate) {
         throw new UnsupportedOperationException();
    }

    
    @Override
    public Object remove(Object key) {
        // Clears the local entry first, so a later get goes to Aerospike.
        map.remove(key);
        return aeroStore.remove(key);
	    }
	    
    @Override
    public Class<?> getKeyType() {
        return String.class;
    }
    @Override
    public String getName() {
        return name;
    }

    public AeroClient getAeroClient(){
        return aeroClient;
    }

    public void setAeroClient(AeroClient aeroClient){
        this.aeroClient = aeroClient;
    }

    public DataStoreConfiguration getDataStoreConfiguration() {
        return aeroStore.getDataStoreConfiguration();
    }

    public void setDataStoreConfiguration(DataStoreConfiguration config) {
        aeroStore.setDataStoreConfiguration(config);;
    }
    
    /**
     * Always throws; this store takes no loader.
     */
    public void setLoader(IDataLoader loader) {
        throw new F9RuntimeException("Cannot set loader on Configruation datastore");
    }

	@Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
	
	@Override
    public <K, V> Map<K, V> getBatch(Collection<K> keys) {
        LOG.trace("getBatch: {}", keys);

        Map<K, V> res = new HashMap<K, V>();
        List<K> reRead = new ArrayList<K>();

        for (K key : keys) {
            Item item = map.get(key);
            if (item != null && item.expiredTime > System.currentTimeMillis()) {
                res.put(key, (V)item.value);
                continue;
            } 
            reRead.add(key); // not found in cache or expired
        }
        Map<K, V> reReadMap = aeroStore.getBatch(reRead);
        for (Map.Entry<K, V> entry : reReadMap.entrySet()) {
            updateCache(entry.getKey(), entry.getValue());
            res.put(entry.getKey(), entry.getValue());
	            }
        return res;
	    }

    /**
     * Holds a cached value, which may be null, and its expiry as epoch milliseconds.
     */
    static class Item{
        Object value;
        long expiredTime;
    }
}
