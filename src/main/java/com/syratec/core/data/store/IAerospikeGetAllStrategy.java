/*
 * Pluggable way to fetch a secondary key's records through a connector.
 */
package com.syratec.core.data.store;

import java.util.Map;

public interface IAerospikeGetAllStrategy<V> {
    Map<String, V> getAll(String storeName, IAerospikeConnector<V> connector, String secondaryKeyString);
}
