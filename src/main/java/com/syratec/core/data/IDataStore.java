/*
 * Contract for a named key-value store: single and batch reads, puts with optional exception
 * suppression, and removal returning a value, plus its configuration and a pluggable loader.
 */
package com.syratec.core.data;

import java.util.Collection;
import java.util.Map;

public interface IDataStore {

    boolean put(Object key, Object value);
    
    boolean put(Object key, Object value, boolean ignoreExceptions);
    
    Object get(Object key);
    
    <K, V> Map<K, V> getBatch(Collection<K> keys);
    
    Object remove(Object key);
    
    Class<?> getKeyType();
    
    String getName();
    
    DataStoreConfiguration getDataStoreConfiguration();
    
    void setDataStoreConfiguration(DataStoreConfiguration configuration);
    
    void setLoader(IDataLoader loader);

    
}
