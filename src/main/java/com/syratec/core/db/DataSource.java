package com.syratec.core.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Provides monitoring capability on the last failed time of this
 * database connection.
 * 
 */
public class DataSource extends BasicDataSource {

    /**
     * Zero means no failure is recorded; resetFailedTime returns the field to this state.
     */
    private long lastFailedAt = 0;

    /**
     * Customer catalogs this server reported as unknown, with the time of the report.
     */
    private final Map<String, Long> wrongCatalogs = new ConcurrentHashMap<>();
    
    /**
     * mark this connection as failed.
     */
    public void markAsFailed() {
        lastFailedAt = System.currentTimeMillis();
    }
    
    /**
     * Reset last failed time
     */
    public void resetFailedTime() {
       this.lastFailedAt = 0; 
    }

    
    /**
     * @param milliseconds
     * @return true if this connection had failed less than
     *           specified milliseconds ago.
     */
    public boolean hasFailedWithin(long milliseconds) {
        long now = System.currentTimeMillis();
        // A failure exactly the given milliseconds ago no longer counts. With nothing recorded,
        // the difference is the whole current epoch time, so realistic windows return false.
        // Example: failed at 1000, now 1500, window 600 gives true.
        return (now - lastFailedAt) < milliseconds;
    }

    /**
     * @return the lastFailedAt
     */
    public long getLastFailedAt() {
        return lastFailedAt;
    }

    public void addWrongCatalog(String catalogName) {
        wrongCatalogs.put(catalogName, System.currentTimeMillis());
    }

    /**
     * @return true if the catalog was reported unknown on this server less than the given
     *           milliseconds ago.
     */
    public boolean hasFailedCustomerCatalogWithin(String catalogName, long milliseconds) {
        Long failedAt = wrongCatalogs.get(catalogName);
        return failedAt != null && (System.currentTimeMillis() - failedAt) < milliseconds;
    }

    /**
     * Pool statistics; with withWrongCatalogs also the catalogs reported unknown.
     */
    public String toString(boolean withWrongCatalogs) {
        StringBuilder sb = new StringBuilder(toString());
        sb.append(" active: ").append(getNumActive()).append(" idle: ").append(getNumIdle());
        sb.append(" maxTotal: ").append(getMaxTotal());
        if (withWrongCatalogs) {
            sb.append(" wrong catalogs: ").append(wrongCatalogs.keySet());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("URL : ").append(this.getUrl());
        sb.append(" last failed: ").append(lastFailedAt);
        return sb.toString();
    }
}
