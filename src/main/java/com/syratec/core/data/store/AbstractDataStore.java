/*
 * Base for data stores that holds the shared settings: key type, configuration, loader, name,
 * manager and TTL. Applying a configuration copies its TTL, converted from seconds to
 * milliseconds, and its reset-on-get flag into the store, and fills the name only when none is set
 * yet, so a subclass that calls setName before setDataStoreConfiguration keeps its own name.
 */
package com.syratec.core.data.store;

import com.syratec.core.data.DataStoreConfiguration;
import com.syratec.core.data.IDataLoader;
import com.syratec.core.data.IDataStore;
import com.syratec.core.data.IDataStoreManager;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract class for those who want to implement generic data store.
 *
 *
 *
 */
public abstract class AbstractDataStore implements IDataStore {

    private Class<?> keyType;
    private DataStoreConfiguration dataStoreConfiguration;
    private IDataLoader loader;
    private String name;
    private IDataStoreManager dataStoreManager;
    private long timeToLiveMilliSeconds = 3600000L; // keep 1 hour as default, changed through setTimeToLiveMilliSeconds
    /**
     * Copied from the configuration's isResetTTLOnGet; this class only stores it.
     */
    private boolean resetTTLOnGet;

    @Override
    public Class<?> getKeyType() {
        return keyType;
    }

    public IDataLoader getLoader() {
        return loader;
    }

    @Override
    public void setLoader(final IDataLoader loader) {
        this.loader = loader;
    }

    protected void addToManager() {
        try {
            // Any exception thrown here, including a NullPointerException when no manager has been
            // set, is caught and dropped, so the caller carries on either way.
            dataStoreManager.addDataStore(this);
        } catch (final Exception e) {

        }
    }

    public void setKeyType(final Class<?> keyType) {
        this.keyType = keyType;
    }

    @Override
    public DataStoreConfiguration getDataStoreConfiguration() {
        return dataStoreConfiguration;
    }

    @Override
    public void setDataStoreConfiguration(final DataStoreConfiguration dataStoreConfiguration) {
        this.dataStoreConfiguration = dataStoreConfiguration;
        // The configuration must not be null, since its TTL and flag are read right away; for
        // example a TTL of 300 seconds becomes 300000 milliseconds, replacing the one-hour
        // default.
        this.setTimeToLiveMilliSeconds(dataStoreConfiguration.getTimeToLiveSeconds() * 1000);
        this.setResetTTLOnGet(dataStoreConfiguration.isResetTTLOnGet());
        // should be able to override name
        if (this.getName() == null || this.getName().isEmpty()) {
            this.setName(dataStoreConfiguration.getName());
        }
    }

    public IDataStoreManager getDataStoreManager() {
        return dataStoreManager;
    }

    @Autowired
    public void setDataStoreManager(final IDataStoreManager dataStoreManager) {
        this.dataStoreManager = dataStoreManager;
    }

    /* (non-Javadoc)
     * @see com.syratec.core.data.IDataStore#getName()
     */
    @Override
    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public long getTimeToLiveMilliSeconds() {
        return timeToLiveMilliSeconds;
    }

    /**
     * set default ttl for data store
     * @param timeToLiveMilliSeconds
     */
    public void setTimeToLiveMilliSeconds(final long timeToLiveMilliSeconds) {
        this.timeToLiveMilliSeconds = timeToLiveMilliSeconds;
    }

    public boolean isResetTTLOnGet() {
        return resetTTLOnGet;
    }

    public void setResetTTLOnGet(final boolean resetTTLOnGet) {
        this.resetTTLOnGet = resetTTLOnGet;
    }
}
