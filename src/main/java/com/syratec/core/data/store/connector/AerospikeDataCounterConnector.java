/*
 * Writes counter values through the inherited putDataCounter, rejecting a null key or value and
 * recording the first value's class as valueType when none is set.
 */
package com.syratec.core.data.store.connector;

public class AerospikeDataCounterConnector extends AerospikeConnector {

    @Override
    public boolean put(Object key, Object value) {
        if(key == null || value == null) {
            return false;
        }
        
        if(valueType == null) {
            valueType = value.getClass();
        }
        return putDataCounter(key, value);
    }
}
