/*
 * Read-through cache for per-tenant settings. Each public method looks up its key in its own
 * injected IDataStore; on a miss it computes the value and stores it under the same key. Email
 * custom fields are keyed by five9domainid, tenant names by SCC tenant id, and the main-database
 * flag by tenant id. Names and email fields come from SQL queries run through sqlDataEntity, while
 * the flag comes from SCCDataSourceManager. Nothing here expires or invalidates an entry.
 */
package com.syratec.core.cache;

import com.syratec.core.data.IDataStore;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.core.db.RowData;
import com.syratec.core.db.data.EntityType;
import com.syratec.core.db.providers.SCCDataSourceManager;
import com.syratec.core.db.providers.SCCTenantData;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

public class TenantSettingsCache {

    @Resource(name = "sqlDataEntity")
    private ISQLDataEntity sqlDataEntity;

    @Resource(name = "sccTenantEmailCustomField")
    private IDataStore sccTenantEmailCustomField;

    @Resource(name = "sccTenantName")
    private IDataStore sccTenantName;

    @Resource(name = "sccMainDatabaseTenant")
    private IDataStore sccMainDatabaseTenant;

    @Resource(name = "getTenantName")
    private Query getTenantName;

    @Resource(name = "loadTenantEmailCustomFieldsByFive9DomainIdQuery")
    private Query loadTenantEmailCustomFieldsByFive9DomainIdQuery;

    @Resource
    private SCCDataSourceManager sccDataSourceManager;

    public String getTenantEmailCustomField(Long five9domainid) {
        String emailCustomField = (String) sccTenantEmailCustomField.get(five9domainid);
        if (emailCustomField == null) {
            // The store key is the Long, but the query parameter is its decimal string, e.g. 42L
            // becomes "42".
            emailCustomField = getTenantCustomEmailFromDB(Long.toString(five9domainid));
            sccTenantEmailCustomField.put(five9domainid, emailCustomField);
        }
        return emailCustomField;
    }

    public String getTenantName(Long sccTenantId) {
        String tenantName = (String) sccTenantName.get(sccTenantId);
        if (tenantName == null) {
            tenantName = getTenantNameFromDB(sccTenantId);
            sccTenantName.put(sccTenantId, tenantName);
        }
        return tenantName;
    }

    public boolean isMainDatabaseTenant(Long tenantId) {
        Boolean isMainDatabase = (Boolean) sccMainDatabaseTenant.get(tenantId);
        if (isMainDatabase == null) {

            SCCTenantData tenantData = sccDataSourceManager.getTenantData(sqlDataEntity, tenantId);
            // A tenant with no data gives false; only an entity type of SCC_MAIN_DB gives true. A
            // cached false is a non-null Boolean, so it counts as a hit and the lookup is not
            // repeated.
            isMainDatabase = Boolean.valueOf(tenantData != null && (tenantData.getEntityType() == EntityType.SCC_MAIN_DB));
            sccMainDatabaseTenant.put(tenantId, isMainDatabase);
        }
        // Unboxing cannot meet null here, because a miss has just assigned a non-null Boolean.
        return isMainDatabase;
    }

    private String getTenantNameFromDB(Long tenantId) {
        Map<String, Object> params = new HashMap<>();
        params.put("tenantId", tenantId);
        // singletonSelect maps the selected row's "name" column to the returned string.
        return sqlDataEntity.singletonSelect(getTenantName, params, (RowData data) -> data.getString("name"));
    }

    private String getTenantCustomEmailFromDB(String five9domainid) {
        Map<String, Object> paramValues = new HashMap<>();
        paramValues.put("five9domainid", five9domainid);
        return sqlDataEntity.singletonSelect(loadTenantEmailCustomFieldsByFive9DomainIdQuery, paramValues,
                (RowData rs) -> rs.getString("emailCustomField"));
    }
}
