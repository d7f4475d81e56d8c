/*
 * Holds the settings for one database entity: its name, type, replica role, throttle, retry and
 * profiler settings, a status object and the data source. The constructor creates an EntityStatus
 * right away, and setEntityName copies the name into whatever status object is present at that
 * moment. isValid checks whether every one of these parts except dataSourceName has been filled
 * in.
 */
package com.syratec.core.db.data;

import com.syratec.core.db.DataSource;

public class EntityConfig {
    private String entityName;

    private EntityType entityType;

    private ReplicaType replicaType;

    private ThrottleConfig throttleConfig;

    private RetryConfig retryConfig;

    private ProfilerConfig profilerConfig;

    private EntityStatus entityStatus;

    private DataSource dataSource;

    private String dataSourceName;

    /**
     * The status exists before any setter runs, so a name set next is copied into it straight
     * away.
     */
    public EntityConfig(){
        setEntityStatus(new EntityStatus(true));
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
        // The name is copied only into the status held now; a status installed later through
        // setStatus or setEntityStatus does not receive a name set earlier, and a null status is
        // skipped.
        if ( getEntityStatus() != null){
            getEntityStatus().setEntityName(entityName);
        }
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public ReplicaType getReplicaType() {
        return replicaType;
    }

    public void setReplicaType(ReplicaType replicaType) {
        this.replicaType = replicaType;
    }

    public ThrottleConfig getThrottleConfig() {
        return throttleConfig;
    }

    public void setThrottleConfig(ThrottleConfig throttleConfig) {
        this.throttleConfig = throttleConfig;
    }

    public RetryConfig getRetryConfig() {
        return retryConfig;
    }

    public void setRetryConfig(RetryConfig retryConfig) {
        this.retryConfig = retryConfig;
    }

    public ProfilerConfig getProfilerConfig() {
        return profilerConfig;
    }

    public void setProfilerConfig(ProfilerConfig profilerConfig) {
        this.profilerConfig = profilerConfig;
    }

    /**
     * getStatus and setStatus are aliases that read and write the same entityStatus field as
     * getEntityStatus and setEntityStatus.
     */
    public EntityStatus getStatus() {
        return getEntityStatus();
    }

    public void setStatus(EntityStatus status) {
        setEntityStatus(status);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The data source (property namespace) this config was built from.
     */
    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public EntityStatus getEntityStatus() {
        return entityStatus;
    }

    public void setEntityStatus(EntityStatus entityStatus) {
        this.entityStatus = entityStatus;
    }

    /**
     * True only when the name is non-null and non-empty and the seven other fields are non-null.
     * For example, a config with everything but retryConfig returns false, while a missing
     * dataSourceName does not affect the result.
     */
    public boolean isValid(){
        return  (this.entityName != null && !this.entityName.isEmpty()
                && this.entityType != null
                && this.replicaType != null
                && this.throttleConfig != null
                && this.retryConfig != null
                && this.profilerConfig != null
                && this.entityStatus != null
                && this.dataSource != null) ? true : false;
    }
}
