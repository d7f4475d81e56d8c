/*
 * Maps an org id to a company id by running a database query and keeping each answer in a Guava
 * loading cache for 30 minutes after it is written. getCompanyId reads through the cache, which
 * calls the loader on a miss. init must have built the cache first, which the PostConstruct
 * annotation arranges. Lookups that fail or find nothing end in an F9RuntimeException rather than
 * a null return.
 */
package com.syratec.core.security.service;

import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.validations.constraints.NotNull;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

/**
 * This class is responsible for caching and retrieving company id for given orgId
 *
 */
public class CompanyIdCache
{
    private static final ILogger LOG = Log4jLogger.build( CompanyIdCache.class );

    private static final long CACHE_TTL = 30;

    @Resource
    private ISQLDataEntity sqlDataEntity;

    @Resource( name = "loadCompanyIdByDomainIdQuery" )
    private Query loadCompanyIdByDomainIdQuery;

    /**
     * Built in init and null until then.
     */
    private LoadingCache<Long, Long> domainIdCompanyCache;

    @PostConstruct
    private void init()
    {
        domainIdCompanyCache = CacheBuilder.newBuilder()
                                           .expireAfterWrite( CACHE_TTL, TimeUnit.MINUTES )
                                           .build( new CacheLoader<Long, Long>()
                                                   {
                                                       @Override
                                                       public Long load( Long orgId )
                                                       {
                                                           return loadPartitionIdByDomainId( orgId );
                                                       }
                                                   }
                                                 );
    }

    public Long getCompanyId(@NotNull Long orgId)
    {
        Long companyId = null;
        try
        {
            // When the loader returns null, Guava throws instead of storing the entry, so misses
            // are not cached and the query runs again on the next call.
            companyId = domainIdCompanyCache.get( orgId );
        }
        catch( Exception ex )
        {
            LOG.error("Error occurred on getting company id", ex );
        }
        // Reached with null after any cache exception, which was logged and swallowed above.
        if(null == companyId)
        {
            throw new F9RuntimeException( "company id for orgId: " + orgId + " was not found" );
        }
        return companyId;
    }

    private Long loadPartitionIdByDomainId( Long orgId )
    {
        try
        {
            return sqlDataEntity.singletonSelect( loadCompanyIdByDomainIdQuery,
                                                  "orgId", orgId,
                                                  data -> data.getObject( "companyId", Long.class ) );
        }
        catch( Exception ex )
        {
            // Query failures are logged here and turned into a null result, which getCompanyId
            // reports as not found.
            LOG.catching( ex );
            LOG.warn( "Could not retrieve company if for orgId: {}", orgId );
        }

        return null;
    }
}
