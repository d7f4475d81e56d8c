/*
 * Hands out one EntityIdFactory per "catalog.table" key, creates each one only when first asked
 * for, and keeps it in a static map shared by every instance. Customer-DB requests are split by
 * the tenant id of the session's user, which selects a "partition_<n>_id" table, while other
 * entity types use the main-DB catalog and the "id" table. Creation holds the map lock only to
 * find or add a per-key holder and then locks that holder, so each key is built once while other
 * keys proceed. Closing drops a key so the next request rebuilds it, and static helpers read the
 * server's auto-increment settings and clamp them to 1..10.
 */
package com.syratec.core.db.id;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.db.DataSourceFactory;
import com.syratec.core.db.SQLUtil;
import com.syratec.core.db.data.EntityType;
import com.syratec.core.db.providers.DataSourceProvider;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

public final class EntityIdFactoryRegistry {
    private static final ILogger LOG = Log4jLogger.build(EntityIdFactoryRegistry.class);

    /**
     * Takes the variable name as its single parameter; the value comes back as text in the second
     * column of the result row.
     */
    static final String SHOW_GLOBAL_VARIABLES_QUERY = "show global variables like ?";
    static final String AUTO_INCREMENT_INCREMENT_VARIABLE_NAME = "auto_increment_increment";
    static final String AUTO_INCREMENT_OFFSET_VARIABLE_NAME = "auto_increment_offset";

    /**
     * Guarded by synchronizing on the map itself; each holder is then locked on its own while its
     * factory is created.
     */
    static final HashMap<String, EntityIdFactoryHolder> customerFactories = new HashMap<>();

    @Resource(name = "dataSourceFactory")
    private DataSourceFactory dataSourceFactory;

    @Resource(name = "entityIdFactoryFactory")
    private EntityIdFactoryFactory entityIdFactoryFactory;

    /**
     * Set once by init and used as the catalog for every entity type other than CUSTOMER_DB.
     */
    String mainDbCatalog;

    @PostConstruct
    private void init() {
        // Fails at startup rather than later building keys such as "null.id".
        mainDbCatalog = requireNonNull(DataSourceProvider.getMainDbCatalog(), "Cannot obtain MainDB catalog name");
    }

    public EntityIdFactory getFactoryForPartition() {
        return getFactoryForPartition(EntityType.CUSTOMER_DB);
    }

    public EntityIdFactory getFactoryForPartition(EntityType entityType) {
        // Only CUSTOMER_DB is partitioned; every other type resolves exactly as getFactoryForDB
        // does.
        if (entityType != EntityType.CUSTOMER_DB) {
            return getFactoryForDB(entityType);
        }
        // For example, tenant 42 in customer catalog "cust" gives the key "cust.partition_42_id",
        // while tenant 0 gives "cust.id".
        return getFactory(entityType, getCustomerCatalogName(), getPartitionIdTableName());
    }

    public EntityIdFactory getFactoryForDB(EntityType entityType) {
        String catalogName = entityType == EntityType.CUSTOMER_DB ? getCustomerCatalogName() : mainDbCatalog;
        return getFactory(entityType, catalogName, "id");
    }

    public void closeFactoryForPartition(EntityType entityType) {
        // Builds the same key as getFactoryForPartition, so the entry removed is the one that
        // lookup created.
        if (entityType != EntityType.CUSTOMER_DB) {
            closeFactoryForDB(entityType);
            return;
        }
        closeFactory(entityType, getCustomerCatalogName(), getPartitionIdTableName());
    }

    public void closeFactoryForDB(EntityType entityType) {
        String catalogName = entityType == EntityType.CUSTOMER_DB ? getCustomerCatalogName() : mainDbCatalog;
        closeFactory(entityType, catalogName, "id");
    }

    public Long getIdFor(String name) {
        return getIdFor(name, 1L);
    }

    public Long getIdFor(String name, long startValue) {
        try {
            // Always draws from the main-DB factory whatever the session holds, and wraps runtime
            // failures with the sequence name for context.
            return getFactoryForDB(EntityType.VCC_MAIN_DB).getIdFor(name, startValue);
        } catch (RuntimeException e) {
            throw new F9RuntimeException("Exception while getting next id for " + name, e);
        }
    }

    /**
     * Never throws: a failed query, a missing row, an unparsable value or one outside 1..65534 is
     * logged and replaced by 1. The raw text is kept outside the try so the error log can show
     * what failed to parse.
     */
    private static long getSQLVariableValue(Connection conn, String variableName) {
        long value = 0;
        String valueString = "";

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(SHOW_GLOBAL_VARIABLES_QUERY);
            stmt.setString(1, variableName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                valueString = rs.getString(2);
                value = Long.valueOf(valueString);
            }
        } catch (SQLException | RuntimeException e) {
            LOG.error("Exception while getting " + variableName + " variable value from DB (value=\"" + valueString + "\")", e);
        } finally {
            SQLUtil.safelyClose(rs);
            SQLUtil.safelyClose(stmt);
        }

        // For example "0" and "70000" both fall back to 1, and so does a query that returned no
        // row, since value then stays 0.
        if (value <= 0 || value >= 65535) {
            LOG.error("Cannot get " + variableName + " variable value from DB, using default value 1");
            value = 1;
        } else {
            LOG.info("Using " + variableName + " value from DB: " + value);
        }

        return value;
    }

    public static long getOffset(Connection conn) {
        // Only the last decimal digit counts and 0 becomes 10, giving 1..10: an offset of 23
        // yields 3 and an offset of 20 yields 10.
        long offset = getSQLVariableValue(conn, AUTO_INCREMENT_OFFSET_VARIABLE_NAME) % 10;
        if (offset == 0) {
            offset = 10;
        }
        return offset;
    }

    public static long getIncrement(Connection conn) {
        long autoIncrementIncrement = getSQLVariableValue(conn, AUTO_INCREMENT_INCREMENT_VARIABLE_NAME);
        // Capped at 10, so the result also stays within 1..10.
        if (autoIncrementIncrement > 10) {
            autoIncrementIncrement = 10;
        }
        return autoIncrementIncrement;
    }

    private EntityIdFactory getFactory(EntityType entityType, String catalogName, String tableName) {
        String fullTableName = catalogName + "." + tableName;
        EntityIdFactory factory = null;
        EntityIdFactoryHolder holder = null;
        synchronized (customerFactories) {
            LOG.info("getFactory for " + fullTableName + " enter");
            holder = customerFactories.computeIfAbsent(fullTableName, name -> new EntityIdFactoryHolder());
        }
        synchronized (holder) {
            factory = holder.getFactory();
            if (factory == null) {
                try {
                    LOG.info("Creating IdFactory for " + fullTableName);
                    // Only the table name reaches the factory; the catalog appears just in the key
                    // and the log messages.
                    factory = entityIdFactoryFactory.create(entityType, tableName);
                    holder.setFactory(factory);
                } catch (RuntimeException e) {
                    LOG.error("Exception while creation of IdFactory for " + fullTableName, e);
                    throw new F9RuntimeException("Exception while creation of ID factory for " + fullTableName, e);
                }
            }
        }
        return factory;
    }

    private String getCustomerCatalogName() {
        return requireNonNull(DataSourceProvider.getCustomerCatalogName(dataSourceFactory), "Cannot obtain customer catalog name");
    }

    private static void closeFactory(EntityType entityType, String catalogName, String tableName) {
        String fullTableName = catalogName + "." + tableName;
        // Main-DB factories are never dropped. For other types, removing the holder makes the next
        // getFactory create a fresh factory, while callers that already hold the old one keep
        // using it.
        if (entityType != EntityType.VCC_MAIN_DB) {
            synchronized (customerFactories) {
                if (customerFactories.get(fullTableName) != null) {
                    LOG.info("Closing IdFactory for " + fullTableName);
                    customerFactories.remove(fullTableName);
                }
            }
        }
    }

    private static String getPartitionIdTableName() {
        long partitionId = getPartitionId();
        // Partition 0 shares the plain "id" table with the non-partitioned lookup.
        return partitionId == 0 ? "id" : "partition_" + partitionId + "_id";
    }

    private static long getPartitionId() {
        // Each link of the session, user and tenant chain must be present; otherwise an
        // F9RuntimeException names the missing piece.
        Session session = requireNonNull(SessionHolder.getSession(), "Cannot obtain partition ID because cannot obtain session");
        UserPrincipal userPrincipal = requireNonNull(session.getUser(), "Cannot obtain partition ID because cannot obtain user principal");
        return requireNonNull(userPrincipal.getTenantId(), "Cannot obtain partition ID");
    }

    /**
     * Works like Objects.requireNonNull but throws F9RuntimeException with the given message.
     */
    private static <T> T requireNonNull(T object, String msg) {
        if (object == null) {
            throw new F9RuntimeException(msg);
        }
        return object;
    }
}
