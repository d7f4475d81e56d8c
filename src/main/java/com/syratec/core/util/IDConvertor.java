/*
 * Converts ids between three id spaces through database queries and caches each result in a
 * concurrent map kept per direction. Each public getter passes its key, its map and its private
 * query method to compute. compute runs the query only on a cache miss. When no id is found,
 * compute returns the NULL_ID sentinel instead of null.
 */
package com.syratec.core.util;

import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import javax.annotation.Resource;

/**
 * Utility class to provide service method converter across scc tenantId, vcc accountId and vcc domainId
 * with caching capabilities.
 */
public class IDConvertor
{
   /**
    * Returned in place of null when a lookup finds no id, so callers must compare against NULL_ID
    * rather than test for null.
    */
   public static final Long NULL_ID = -1L;

   private final Map<Long, Long> sccTenantId2VccDomainId = new ConcurrentHashMap<>();
   private final Map<Long, Long> vccDomainId2SccTenantId = new ConcurrentHashMap<>();
   private final Map<Long, Long> sccTenantId2VccAccountId = new ConcurrentHashMap<>();

   private static final String TENANT_ID = "tenantId";

   @Resource( name = "sqlDataEntity" )
   private ISQLDataEntity sqlDataEntity;

   @Resource( name = "getVCCDomainId" )
   private Query getVCCDomainId;

   @Resource( name = "getSCCTenantId" )
   private Query getSCCTenantId;

   @Resource( name = "getVCCAccountId" )
   private Query getVCCAccountId;

   private static Long maskNull( Long id )
   {
      return id != null ? id : NULL_ID;
   }

   private static Long unmaskNull( Long id )
   {
      return NULL_ID.equals( id ) ? null : id;
   }

   /**
    * computeIfAbsent stores nothing when the mapping yields null, so a lookup that finds no id is
    * not cached and hits the database again on the next call, while the caller still gets NULL_ID.
    * A null key makes ConcurrentHashMap throw NullPointerException.
    */
   private static Long compute( Long key, Map< Long, Long > cacheMap, UnaryOperator< Long > function )
   {
      return maskNull( cacheMap.computeIfAbsent( key, k -> unmaskNull( function.apply( k ) ) ) );
   }

   public Long getVCCDomainId( Long tenantId )
   {
      return compute( tenantId, sccTenantId2VccDomainId, this::getVCCDomainIdFromDB );
   }

   public Long getVCCAccountId( Long tenantId )
   {
      return compute( tenantId, sccTenantId2VccAccountId, this::getVCCAccountIdFromDB );
   }

   public Long getSCCTenantId( Long domainId )
   {
      return compute( domainId, vccDomainId2SccTenantId, this::getSCCTenantFromDB );
   }

   private Long getVCCDomainIdFromDB( Long tenantId )
   {
      Map< String, Object > params = new HashMap<>();
      params.put( TENANT_ID, tenantId );

      // Binds the tenant id under the tenantId parameter and maps the selected row's domain id
      // column to a Long.
      return sqlDataEntity.singletonSelect( getVCCDomainId, params, data -> data.getLong( "five9domainid" ) );
   }

   private Long getSCCTenantFromDB( Long domainId )
   {
      Map< String, Object > params = new HashMap<>();
      params.put( "five9domainid", domainId );

      return sqlDataEntity.singletonSelect( getSCCTenantId, params, data -> data.getLong( "id" ) );
   }

   private Long getVCCAccountIdFromDB( Long tenantId )
   {
      Map< String, Object > params = new HashMap<>();
      params.put( TENANT_ID, tenantId );

      return sqlDataEntity.singletonSelect( getVCCAccountId, params, data -> data.getLong( "five9accountid" ) );
   }
}
