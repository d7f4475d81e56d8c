/*
 * Runs ISQLDataEntity against the test database. The schema is loaded and tenant ids 9001 to 9003
 * are cleared once. The tests then write rows through insertTenant's REPLACE query and read them
 * back with a named bean query or with Query objects built in place. Each :[name] placeholder is
 * bound from a parameter map, and row callbacks collect results into lists, so each query's ORDER
 * BY fixes the order the assertions compare.
 */
package com.syratec.core.db;

import static org.junit.Assert.assertEquals;

import com.syratec.core.db.data.EntityType;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.test.TestDatabase;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Parameterized queries through sqlDataEntity, on the connection dataSourceProvider gives for
 * the query's entity type (MariaDB).
 */
public class SqlQueryTest {

    private static XmlWebApplicationContext context;
    private static ISQLDataEntity sqlDataEntity;

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.loadSchema();
        // This range is cleared before the context loads, so rows left by earlier runs cannot join
        // the cluster query, whose expected list is exact.
        TestDatabase.execute("DELETE FROM scc_tenants WHERE tenant_id BETWEEN ? AND ?", 9001, 9003);
        context = FrameworkTestContext.load();
        sqlDataEntity = (ISQLDataEntity) context.getBean("sqlDataEntity");
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void rowWrittenByOneQueryIsReadByTheNamedQuery() {
        insertTenant(9001L, 7L, "tenant_schema");
        Query named = (Query) context.getBean("loadSCCTenantDataSourceQuery");
        // The named query's SQL comes from the context, so the column labels schema and
        // server_cluster_id are the ones it selects. The single matching row, with schema
        // tenant_schema and cluster 7, maps to "tenant_schema/7".
        assertEquals("tenant_schema/7", sqlDataEntity.singletonSelect(named, "tenantId", 9001L,
                row -> row.getString("schema") + "/" + row.getLong("server_cluster_id")));
    }

    @Test
    public void arrayParameterBindsEachElementAndShiftsTheNextParameter() {
        insertTenant(9001L, 7L, null);
        insertTenant(9002L, 7L, null);
        insertTenant(9003L, 8L, null);
        // Traced: ids expands to three bound values, so cluster follows them as the fourth. Of
        // 9001 (cluster 7), 9002 (cluster 7) and 9003 (cluster 8), only 9001 and 9002 match
        // cluster 7.
        Query query = new Query.Builder("tenantsOfCluster").entityType(EntityType.VCC_MAIN_DB)
                .sql("SELECT tenant_id FROM scc_tenants WHERE tenant_id IN (:[ids]) AND server_cluster_id = :[cluster] ORDER BY tenant_id")
                .addParamTemplate("ids", Types.ARRAY).addParamTemplate("cluster", Types.BIGINT).build();
        Map<String, Object> params = new HashMap<>();
        params.put("ids", Arrays.asList(9001L, 9002L, 9003L));
        params.put("cluster", 7L);
        List<Long> ids = new ArrayList<>();
        sqlDataEntity.select(query, params, row -> ids.add(row.getLong("tenant_id")));
        assertEquals(Arrays.asList(9001L, 9002L), ids);

        // an empty list matches no row
        params.put("ids", new ArrayList<Long>());
        // The list and the parameter map are reused, so the list is emptied before the second
        // select.
        ids.clear();
        sqlDataEntity.select(query, params, row -> ids.add(row.getLong("tenant_id")));
        assertEquals(new ArrayList<Long>(), ids);
    }

    @Test
    public void arrayParameterTakesASetAndMayStandTwiceInARow() {
        insertTenant(9011L, 9L, null);
        insertTenant(9012L, 9L, null);
        // The same array parameter stands twice, so the two-element TreeSet binds four values. IN
        // ignores the repeated ones, and each tenant comes back once, in ORDER BY order.
        Query query = new Query.Builder("tenantsInEither").entityType(EntityType.VCC_MAIN_DB)
                .sql("SELECT tenant_id FROM scc_tenants WHERE tenant_id IN (:[ids],:[ids]) ORDER BY tenant_id")
                .addParamTemplate("ids", Types.ARRAY).build();
        List<Long> ids = new ArrayList<>();
        sqlDataEntity.select(query, new HashMap<String, Object>(Map.of("ids", new TreeSet<>(Arrays.asList(9011L, 9012L)))),
                row -> ids.add(row.getLong("tenant_id")));
        assertEquals(Arrays.asList(9011L, 9012L), ids);
    }

    @Test(expected = ISQLException.class)
    public void queryWithoutAValueForEveryParameterIsRejected() {
        Query named = (Query) context.getBean("loadSCCTenantDataSourceQuery");
        // Only an unrelated key is supplied, so tenantId has no value, and select is expected to
        // throw ISQLException before the callback runs.
        sqlDataEntity.select(named, new HashMap<String, Object>(Map.of("other", 1L)), row -> { });
    }

    /**
     * Writes one scc_tenants row through sqlDataEntity itself. A null schema is passed into the
     * map as-is, under its VARCHAR template.
     */
    private static void insertTenant(long tenantId, long clusterId, String schema) {
        Query insert = new Query.Builder("insertTenant").entityType(EntityType.VCC_MAIN_DB)
                .sql("REPLACE INTO scc_tenants (tenant_id, server_cluster_id, schema_name) VALUES (:[tenantId], :[clusterId], :[schema])")
                .addParamTemplate("tenantId", Types.BIGINT).addParamTemplate("clusterId", Types.BIGINT)
                .addParamTemplate("schema", Types.VARCHAR).build();
        Map<String, Object> values = new HashMap<>();
        values.put("tenantId", tenantId);
        values.put("clusterId", clusterId);
        values.put("schema", schema);
        sqlDataEntity.insert(insert, values);
    }
}
