/*
 * Two lookups by secondary-key string, each returning records keyed by string.
 */
package com.syratec.core.data.store;

import java.util.Map;

public interface IAerospikeConnector<V> {
    Map<String, V> scanAll(String secondaryKeyString);

    Map<String, V> getAll(String secondaryKeyString);
}
