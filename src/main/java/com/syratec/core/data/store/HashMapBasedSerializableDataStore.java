/*
 * Wraps the single-key put and get of HashMapBasedDataStore with a serialize-and-read-back copy,
 * so callers never hold the instance the store keeps, and the store never holds theirs. Values and
 * their fields must be Serializable, or a cast or copy failure is thrown. Null passes through, so
 * put(key, null) still deletes. The combo-key methods are inherited unchanged and store
 * references.
 */
package com.syratec.core.data.store;

import com.syratec.core.data.DataStoreConfiguration;
import com.syratec.core.data.DataStoreManager;
import com.syratec.core.data.IDataLoader;
import com.syratec.core.excp.F9RuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class HashMapBasedSerializableDataStore extends HashMapBasedDataStore {

    public HashMapBasedSerializableDataStore() {

    }

    public HashMapBasedSerializableDataStore(String name, DataStoreConfiguration dataStoreConfiguration, Class<?> keyType, DataStoreManager dataStoreManager, IDataLoader loader) {
        super(name, dataStoreConfiguration, keyType, dataStoreManager, loader);
        addToManager();
    }

    @Override
    public boolean put(Object key, Object value) {
        return super.put(key, deepCopy((Serializable)value));
    }

    @Override
    public Object get(Object key) {
        return deepCopy((Serializable) super.get(key));
    }

    private static Serializable deepCopy(Serializable original) {
        if(original == null)
            return null;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(original);
            // close flushes the stream's buffered block data into baos before toByteArray reads
            // it; without it the bytes read back could be incomplete.
            oos.close();
            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()))) {
                return (Serializable) ois.readObject();
            }
        } catch (ClassNotFoundException | IOException exception) {
            throw new F9RuntimeException("fail to copy object", exception);
        }
    }
}
