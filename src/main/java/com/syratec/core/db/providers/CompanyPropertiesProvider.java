/*
 * Serves per-company name/value properties. Each company's full map is kept in an injected data
 * store keyed by company id and loaded with one query on a miss. The URL accessors return an empty
 * string for a null company id or an absent property.
 */
package com.syratec.core.db.providers;

import com.syratec.core.data.IDataStore;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

public class CompanyPropertiesProvider {
    private static final ILogger LOG = Log4jLogger.build(CompanyPropertiesProvider.class);

    private static final String WEB_LOGIN_URL = "web.login_URL";
    private static final String WEB_CLIENT_URL = "freedom.web.client_URL";
    private static final String DEFAULT_CLOUD_SERVICE_BASE_URL = "cloud.default.service_base_url";
    private static final String VALUE_QUERY_KEY = "value";
    private static final String COMPANY_ID = "companyId";
    private static final String NAME = "name";

    @Resource
    private ISQLDataEntity sqlDataEntity;

    @Resource(name = "loadCompanyProperties")
    private Query loadCompanyProperties;

    @Resource(name = "companyPropertiesDataStore")
    private IDataStore companyPropertiesDataStore;

    public static final long FIVE9_COMPANY_ID = 0;

    public String getLoginURL(Long companyId) {
        return companyId != null ? getPropertyByName(companyId, WEB_LOGIN_URL) : "";
    }

    public String getClientURL(Long companyId) {
        return companyId != null ? getPropertyByName(companyId, WEB_CLIENT_URL) : "";
    }

    public String getDefaultCloudServiceBaseUrl(Long companyId) {
        return companyId != null ? getPropertyByName(companyId, DEFAULT_CLOUD_SERVICE_BASE_URL) : "";
    }

    public Map<String, String> getCompanyProperties(long companyId) {
        Map<String, String> properties = (Map<String, String>) companyPropertiesDataStore.get(companyId);
        // A hit in the data store skips the query entirely.
        if (properties != null) {
            return properties;
        }

        // An empty map is stored as well when the company has no rows.
        Map<String, String> dbProperties = new HashMap<>();
        sqlDataEntity.select(loadCompanyProperties, COMPANY_ID, companyId,
                data -> {
                    // If a name appears in several rows, the last row read wins.
                    String s = dbProperties.put(data.getString(NAME), data.getString(VALUE_QUERY_KEY));
                });
        companyPropertiesDataStore.put(companyId, dbProperties);
        return dbProperties;
    }

    private String getPropertyByName(long companyId, String propName) {
        Map<String, String> props = getCompanyProperties(companyId);
        // Missing names map to "" rather than null.
        return props.getOrDefault(propName, "");
    }

}
