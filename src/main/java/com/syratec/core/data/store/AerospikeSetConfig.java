package com.syratec.core.data.store;

/**
 * Where and how a multi-bin store keeps its records: namespace and set, record TTL (whether a read
 * extends it), and the retry budget for retryable server errors.
 */
public class AerospikeSetConfig {

    private String namespace;
    private String setName;
    private int timeToLiveSeconds;
    private boolean resetTTLOnGet;
    private int maxRetries = 3;
    private int sleepBetweenRetries = 1000;

    public String getNamespace() {
        return namespace;
    }

    public String getSetName() {
        return setName;
    }

    public int getTimeToLiveSeconds() {
        return timeToLiveSeconds;
    }

    public boolean isResetTTLOnGet() {
        return resetTTLOnGet;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public int getSleepBetweenRetries() {
        return sleepBetweenRetries;
    }

    @Override
    public String toString() {
        return "AerospikeSetConfig [namespace=" + namespace + ", setName=" + setName
                + ", timeToLiveSeconds=" + timeToLiveSeconds + ", resetTTLOnGet=" + resetTTLOnGet
                + ", maxRetries=" + maxRetries + ", sleepBetweenRetries=" + sleepBetweenRetries + "]";
    }
}
