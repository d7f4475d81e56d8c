package com.syratec.core.data;

/*
* Represents possible types for different store types in f9-svc-base
*/
public enum StoreType {
    /**
     * Each constant names one kind of backing store. Renaming a constant breaks lookups by name
     * such as Enum.valueOf.
     */
    Aerospike,
    HashMap,
    HashMapSerialized;
}
