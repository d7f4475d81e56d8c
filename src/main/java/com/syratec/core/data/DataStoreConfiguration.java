package com.syratec.core.data;

public class DataStoreConfiguration {

    /**Target name to use for the data store
     */
    private String name;
    /**How long to store data. negative for no expiration.
     */
    private int timeToLiveSeconds = 300;
    /**Should reset TTL of the record once retrieved.
     * Relevant only if a finite timeToLiveSeconds is 
     * set.
     */
    private boolean resetTTLOnGet = false;
    /**Storage place for the data.
     */
    private StoreType storeType;

    public DataStoreConfiguration() {

    }

    public DataStoreConfiguration(String name) {
        setName(name);
    }

    /**
     * Make basic configuration data with persistent/volatile data store
     *
     * @param name accessor name for data store
     * @param timeToLiveSeconds > 0 means the storage should be volatile
     * ( # of seconds data stays in the cache).
     * < 0 (negative number) means no expiration time should be set for the
     * data (so it never gets automatically removed.
     * @param resetTTLOnGet should refresh the "time to live" expiration for
     * the storage entry, once the data was retrieved.
     */
    public DataStoreConfiguration(String name, int timeToLiveSeconds, 
            boolean resetTTLOnGet) {
        setName(name);
        setTimeToLiveSeconds(timeToLiveSeconds);
        setResetTTLOnGet(resetTTLOnGet);
    }

    public DataStoreConfiguration(String name,
            int timeToLiveSeconds, boolean resetTTLOnGet,
            StoreType storeType) 
    {
        this(name, timeToLiveSeconds, resetTTLOnGet);
        this.storeType = storeType;
    }

    public int getTimeToLiveSeconds() {
        return timeToLiveSeconds;
    }

    public void setTimeToLiveSeconds(int timeToLiveSeconds) {
        this.timeToLiveSeconds = timeToLiveSeconds;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isResetTTLOnGet() {
        return resetTTLOnGet;
    }

    public void setResetTTLOnGet(boolean resetTTLOnGet) {
        this.resetTTLOnGet = resetTTLOnGet;
    }

    public boolean isPersistent() {
        return timeToLiveSeconds < 0;
    }

    public StoreType getStoreType() {
        return storeType;
    }

    public void setStoreType(StoreType storeType) {
        this.storeType = storeType;
    }

    @Override
    public String toString() {
        return "DataStoreConfiguration [name=" + name
                + ", timeToLiveSeconds=" + timeToLiveSeconds
                + ", resetTTLOnGet=" + resetTTLOnGet + ", storeType="
                + storeType + "]";
    }

}
