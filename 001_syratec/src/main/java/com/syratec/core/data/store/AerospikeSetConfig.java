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

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getSetName() {
        return setName;
    }

    public void setSetName(String setName) {
        this.setName = setName;
    }

    public int getTimeToLiveSeconds() {
        return timeToLiveSeconds;
    }

    public void setTimeToLiveSeconds(int timeToLiveSeconds) {
        this.timeToLiveSeconds = timeToLiveSeconds;
    }

    public boolean isResetTTLOnGet() {
        return resetTTLOnGet;
    }

    public void setResetTTLOnGet(boolean resetTTLOnGet) {
        this.resetTTLOnGet = resetTTLOnGet;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public int getSleepBetweenRetries() {
        return sleepBetweenRetries;
    }

    public void setSleepBetweenRetries(int sleepBetweenRetries) {
        this.sleepBetweenRetries = sleepBetweenRetries;
    }

    @Override
    public String toString() {
        return "AerospikeSetConfig [namespace=" + namespace + ", setName=" + setName
                + ", timeToLiveSeconds=" + timeToLiveSeconds + ", resetTTLOnGet=" + resetTTLOnGet
                + ", maxRetries=" + maxRetries + ", sleepBetweenRetries=" + sleepBetweenRetries + "]";
    }
}
