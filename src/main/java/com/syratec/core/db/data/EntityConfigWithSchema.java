/*
 * Pairs a collection of EntityConfig objects with a schema name. The collection reference is kept
 * as passed, so later changes the caller makes to it show through getConfigs; only the schema name
 * can be replaced afterwards.
 */
package com.syratec.core.db.data;

import java.util.Collection;

public class EntityConfigWithSchema {
    private Collection<EntityConfig> configs;

    private String schemaName;

    public EntityConfigWithSchema(Collection<EntityConfig> configs, String schemaName){
        this.configs = configs;
        this.schemaName = schemaName;
    }

    public Collection<EntityConfig> getConfigs() {
        return configs;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }
}
