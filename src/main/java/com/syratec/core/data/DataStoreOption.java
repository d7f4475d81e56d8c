package com.syratec.core.data;

public enum DataStoreOption {
    /**NEAR (node-bound) cache is involved
     * in the operation 
     * (Cache written on a Node 
     * has to be cleaned before
     * get operation is executed)
     * 
     */
    CLEAR_NEAR_CACHE_BEFORE_GET,
    NONE
}
