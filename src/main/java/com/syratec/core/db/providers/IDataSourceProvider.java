/*
 * Contract for getting a JDBC connection for an entity type and read preference; the second
 * overload adds a flag that asks for the primary source.
 */
package com.syratec.core.db.providers;

import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.data.EntityType;
import com.syratec.core.db.data.ReadPreference;

import java.sql.Connection;

public interface IDataSourceProvider {
    Connection getConnection(EntityType entityType, ReadPreference consistency, ISQLDataEntity sqlDataEntity);

    Connection getConnection(EntityType entityType, ReadPreference consistency, ISQLDataEntity sqlDataEntity, boolean connFromPrimary);
}
