/*
 * Immutable value holding the data source name, schema name and entity type resolved for one
 * tenant; the name and schema may be null.
 */
package com.syratec.core.db.providers;

import com.syratec.core.db.data.EntityType;

public class SCCTenantData {
    private final String datasourceName;
    private final String schemaName;
    private final EntityType entityType;

    public SCCTenantData(String datasourceName, String schemaName, EntityType entityType) {
        this.datasourceName = datasourceName;
        this.schemaName = schemaName;
        this.entityType = entityType;
    }

    public String getDatasourceName() {
        return datasourceName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public EntityType getEntityType() {
        return entityType;
    }
}
