/*
 * Builds EntityIdFactory instances by asking the Spring application context for the
 * "entityIdFactory" bean, passing the entity type and table name as constructor arguments. The
 * factory is therefore created by the container rather than with new.
 */
package com.syratec.core.db.id;

import com.syratec.core.db.data.EntityType;

import org.springframework.context.support.ApplicationObjectSupport;

/**
 * Class for obtaining EntityIdFactory instances
 */
public class EntityIdFactoryFactory extends ApplicationObjectSupport {

    public EntityIdFactory create(EntityType entityType, String tableName) {
        return (EntityIdFactory) getApplicationContext().getBean("entityIdFactory", new Object[] {entityType, tableName});
    }
}
