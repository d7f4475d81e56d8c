/*
 * Stores a customer database name and data source name in the ExecutionContext under two fixed
 * keys. The values come either directly or from org cache data, user data or org metadata, and
 * each overload delegates to the two-string version so the keys stay in one place.
 */
package com.syratec.core.security.service;

import com.syratec.core.app.ExecutionContext;
import com.syratec.core.domainstate.OrgMetadata;
import com.syratec.core.security.data.OrgCacheData;

/**
 * Class contains static utility methods that help to work with database context
 *
 */
class DatabaseContextUtils
{
    private DatabaseContextUtils()
    {
    }

    public static void setDatabaseContext( String databaseName, String dataSourceName )
    {
        ExecutionContext.put( "customerDB-databaseName", databaseName );
        ExecutionContext.put( "customerDB-dataSourceName", dataSourceName );
    }

    public static void setDatabaseContext( OrgCacheData orgCacheData )
    {
        setDatabaseContext( orgCacheData.getCustDBName(), orgCacheData.getCustDSName() );
    }

    public static void setDatabaseContext( UserData userData )
    {
        setDatabaseContext( userData.getDatabaseName(), userData.getDataSourceName() );
    }

    public static void setDatabaseContext( OrgMetadata orgMetadata )
    {
        setDatabaseContext( orgMetadata.getDatabaseName(), orgMetadata.getDataSourceName() );
    }
}
