/*
 * Test variant of DataSourceProvider that resolves entity configuration from the inherited primary
 * and secondary maps. It lets a CUSTOMER_DB request fall back to the VCC_MAIN_DB configuration
 * when no customer entries exist. Customer lookups narrow to the one config named by the customer
 * data source, other types get every config of their type, and no schema name is ever set.
 */
package com.syratec.core.db.providers;

import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.data.EntityConfig;
import com.syratec.core.db.data.EntityConfigWithSchema;
import com.syratec.core.db.data.EntityType;
import com.syratec.core.excp.F9RuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

public class MockDataSourceProvider extends DataSourceProvider {

    private EntityConfigWithSchema buildEntityConfigWithSchema(Collection<EntityConfig> configs, String schemaName) {
        return (configs != null)? new EntityConfigWithSchema(configs, schemaName) : null;
    }

    @Override
    protected EntityConfigWithSchema getEntityConfig(boolean connFromPrimary, EntityType entityType, ISQLDataEntity sqlDataEntity) {
        if (entityType == null) {
            return null;
        }

        // The flag selects which of the inherited maps is consulted.
        Map<String, EntityConfig> map = connFromPrimary ? primary.get(entityType) : secondary.get(entityType);
        if (map == null && entityType.equals(EntityType.CUSTOMER_DB)) {//allow unit tests use vccMainDB instead of customer DB
            entityType = EntityType.VCC_MAIN_DB;
            map = connFromPrimary ? primary.get(entityType) : secondary.get(entityType);
        }

        // Reached only when both the requested type and any fallback have no entries.
        if (map == null) {
            throw new F9RuntimeException("No Entity Configuration found for primary? " + connFromPrimary + " entityType: " + entityType);
        }

        // Still true only if customer entries exist, since the fallback above replaced the type.
        if (entityType.equals(EntityType.CUSTOMER_DB)) {
            CustomerDSInfoHelper result = getCustomerDataSourceName();

            String dataSourceName = result.getDsName();
            // A missing data source name or config yields null rather than an error.
            if (dataSourceName == null) {
                return null;
            }

            EntityConfig config = map.get(dataSourceName);
            if (config == null) {
                return null;
            }

            List<EntityConfig> configs = new ArrayList<>();
            configs.add(config);
            return buildEntityConfigWithSchema(configs, null);
        }

        return buildEntityConfigWithSchema(map.values(), null);
    }

    @PostConstruct
    protected void init() {
        // Loads configuration only when no primary entities are present yet, so existing entries
        // are kept.
        if (!hasPrimaryEntities()) {
            super.loadEntityConfig();
        }
    }
}
