/*
 * A Serializable value object with no behaviour of its own. It is filled either through the
 * five-argument constructor or through the no-argument constructor and the setters, and no field
 * is checked or required.
 */
package com.syratec.core.data;

import java.io.Serializable;

/**
 * Result of one management operation (get or delete) on one key of a data store: the value shown
 * as text, or the error that stopped the operation.
 */
public class DataStoreData implements Serializable {

    /**
     * Declared so that Java serialization uses this fixed id instead of one computed from the
     * class's shape.
     */
    private static final long serialVersionUID = 1L;

    private String dataStoreName;
    private String operation;
    private String key;
    private String value;
    private String error;

    /**
     * For code that creates an empty instance and then fills it field by field through the
     * setters.
     */
    public DataStoreData() {
    }

    public DataStoreData(String dataStoreName, String operation, String key, String value, String error) {
        this.dataStoreName = dataStoreName;
        this.operation = operation;
        this.key = key;
        this.value = value;
        this.error = error;
    }

    public String getDataStoreName() {
        return dataStoreName;
    }

    public void setDataStoreName(String dataStoreName) {
        this.dataStoreName = dataStoreName;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        // Every field is printed as it is, so an unset field appears as the text null.
        return "DataStoreData [dataStoreName=" + dataStoreName + ", operation=" + operation + ", key=" + key
                + ", value=" + value + ", error=" + error + "]";
    }
}
