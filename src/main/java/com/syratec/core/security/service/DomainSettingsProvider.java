/*
 * Serves three per-tenant lookups backed by database queries, each cached and guarded by a local
 * lock. Extents data is kept per account in an in-process map and reloaded once it is older than
 * its expiry. Domain settings and cold transfer settings are kept in two injected data stores
 * under the key "orgId:serialVersionUID". The settings getters read the store without locking and,
 * only on a miss, take a per-org, per-store lock, check again and load; the invalidate methods
 * take that same lock to remove entries, so a removal and a reload for one org never interleave.
 */
package com.syratec.core.security.service;

import com.syratec.core.data.IDataStore;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.core.security.data.DomainColdTransferSettingsData;
import com.syratec.core.security.data.DomainSettings;
import com.syratec.core.security.data.TenantFeatures;
import com.syratec.foundation.lock.IF9Lock;
import com.syratec.foundation.lock.LockUtils;
import com.syratec.foundation.lock.local.ILocalLockFactory;
import com.syratec.foundation.lock.local.LocalLockType;
import com.syratec.inf.acct.interfaces.TenantFeature;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;

public class DomainSettingsProvider
{
    private static final ILogger LOG = Log4jLogger.build( DomainSettingsProvider.class );

    public static final String DOMAIN_SETTINGS_FIELD_NAME = "domain_settings";
    public static final String ORG_ID = "orgId";

    /**
     * Per-account extents cache; reads and writes for one account happen under that account's
     * lock, and the concurrent map covers access across different accounts.
     */
    private final Map<Long, ExtentsData> extentsMap = new ConcurrentHashMap<>();

    @Resource
    private ILocalLockFactory localLockFactory;

    @Resource
    private ISQLDataEntity sqlDataEntity;

    @Resource( name = "loadExtentsFlagQuery" )
    private Query loadExtentsFlagQuery;

    @Resource( name = "loadDomainSettingsQuery" )
    private Query loadDomainSettingsQuery;

    @Resource( name = "loadTenantFeaturesQuery" )
    private Query loadTenantFeaturesQuery;

    @Resource( name = "loadDomainColdTransferSettingsQuery" )
    private Query loadDomainColdTransferSettingsQuery;

    @Resource( name = "domainSettingStore" )
    private IDataStore domainSettingStore;

    @Resource( name = "domainColdTransferSettingStore" )
    private IDataStore domainColdTransferSettingStore;

    /**
     * Returns cached extents while fresh and otherwise reloads. If the reload yields null, the old
     * entry is kept and returned even though it is expired, or null is returned when nothing was
     * ever loaded.
     */
    public ExtentsData getExtentsByAccountId( Long accountId )
    {
        return LockUtils.executeUnderLock( generateAccountLock( accountId ), () ->
        {
            ExtentsData data = extentsMap.get( accountId );
            if( data == null || data.isExpired() )
            {
                final ExtentsData newData = getExtentsForAccountId( accountId );
                if( newData != null )
                {
                    data = newData;
                    extentsMap.put( accountId, data );
                }
                else
                {
                    // The stale entry stays in the map, so each later call retries the query until
                    // one succeeds.
                    LOG.warn( "Using expired(last known) Extents for partition.", new Object[0] );
                }
            }
            return data;
        } );
    }

    /**
     * Removal runs under the same lock as getExtentsByAccountId, so it cannot land in the middle
     * of a reload for that account.
     */
    public void invalidateExtentsForAccount( final Long accountId )
    {
        LockUtils.doUnderLock( generateAccountLock( accountId ), () -> {
            final ExtentsData data = extentsMap.remove( accountId );
        } );
    }

    private IF9Lock generateAccountLock( Long accountId )
    {
        // Example: account 7 locks on "account.7.Extents", giving one lock name per account.
        return localLockFactory.getLock( "account." + accountId + ".Extents", LocalLockType.GENERIC );
    }

    private ExtentsData getExtentsForAccountId( final Long accountId )
    {
        Map<String, Object> paramValues = new HashMap<>();
        paramValues.put("accountId", accountId);

        // Reads one row of limits; the country code falls back to "1" when the column is blank or
        // null.
        return sqlDataEntity.singletonSelect(loadExtentsFlagQuery, paramValues, data -> {
            final ExtentsData result = new ExtentsData();
            result.setExtentsFlag( data.getObject( "extentsFlags", Long.class ) );
            result.setMaxSFAgents( data.getObject( "maxSFAgents", Integer.class ) );
            result.setMaxADTAgents( data.getObject( "maxADTAgents", Integer.class ) );
            result.setMaxNSAgents( data.getObject( "maxNSAgents", Integer.class ) );
            result.setMaxORAAgents( data.getObject( "maxORAAgents", Integer.class ) );
            result.setMaxMSDCAgents( data.getObject( "maxMSDCAgents", Integer.class ) );
            result.setMaxZDAgents( data.getObject( "maxZDAgents", Integer.class ) );
            result.setMaxVideoAgents( data.getObject( "maxVideoAgents", Integer.class ) );
            result.setMaxWebAnalyticsAgents( data.getObject( "maxWebAnalyticsAgents", Integer.class ) );
            result.setMaxClearviewDashboardAgents( data.getObject( "maxClearviewDashboardAgents", Integer.class ) );
            result.setMaxSmsAgents( data.getObject( "maxSmsAgents", Integer.class ) );
            result.setMaxSocialAgents( data.getObject( "maxSocialAgents", Integer.class ) );
            result.setMaxMessagingDeveloperUsers( data.getObject("maxMessagingDeveloperUsers", Integer.class));

            String countryCode = data.getString( "countryCode" );
            result.setCountryCode( StringUtils.isNotBlank( countryCode ) ? countryCode : "1" );
            return result;
        } );
    }

    public DomainSettings getDomainSettings( Long orgId )
    {
        String domainSettingsKey = getDomainSettingsKey( orgId );
        DomainSettings settings = (DomainSettings) domainSettingStore.get( domainSettingsKey );
        if( settings == null )
        {
            // Slow path only; the lock-free read above keeps cache hits from contending for the
            // lock.
            settings = putToStoreIfEmpty( domainSettingStore, orgId, domainSettingsKey, () -> getDomainSettingsForOrgId( orgId ) );
        }
        return settings;
    }

    public DomainColdTransferSettingsData getDomainColdTransferSettingsData( Long orgId )
    {
        String domainSettingsKey = getDomainSettingsKey( orgId );
        DomainColdTransferSettingsData settings = (DomainColdTransferSettingsData) domainColdTransferSettingStore.get( domainSettingsKey );
        if( settings == null )
        {
            settings = putToStoreIfEmpty( domainColdTransferSettingStore, orgId, domainSettingsKey, () -> getDomainColdTransferSettingsForOrgId( orgId ) );
        }
        return settings;
    }

    /**
     * Double-checked load shared by both settings stores. The lock name "org.<orgId>.<storeName>"
     * matches the one used by the invalidate methods.
     */
    private <T, K> T putToStoreIfEmpty( IDataStore dataStore, Long orgId, K key, Supplier<T> dataSupplier )
    {
        IF9Lock lock = localLockFactory.getLock( "org." + orgId + "." + dataStore.getName(), LocalLockType.GENERIC );
        return LockUtils.executeUnderLock( lock, () ->
        {
            // Checked again under the lock because another thread may have filled the key between
            // the caller's read and acquiring the lock.
            T value = (T) dataStore.get( key );
            if( value != null )
            {
                return value;
            }
            else
            {
                try
                {
                    value = dataSupplier.get();
                    // If the store refuses the value, the key is removed; the loaded value is
                    // still returned to this caller, and the next call loads again.
                    if( !dataStore.put( key, value ) )
                    {
                        // something is wrong, try remove
                        dataStore.remove( key );
                    }
                }
                catch( Exception e )
                {
                    // Errors are swallowed. If the supplier threw, value is null and null is
                    // returned; if put or remove threw, the loaded value is returned without being
                    // cached.
                    LOG.catching( e );
                }
            }
            return value;
        } );
    }

    private String getDomainSettingsKey( Long orgId )
    {
        // Example: org 42 gives "42:" followed by the DomainSettings serial version UID. Both
        // stores use this key, and a change of that UID moves lookups to new keys.
        return orgId + ":" + DomainSettings.getSerialVersionUID();
    }

    private DomainSettings getDomainSettingsForOrgId( final Long orgId )
    {
        //this method is private which is used only in getDomainSettings with orgId not null, skip null check
        LOG.debug( "CACHE MISS : getting domain settings from database for {}", orgId );

        // Looked up before the main query; only whether it is null matters below.
        final TenantFeatures tenantFeatures = getDomainSettingsForFeature( orgId, TenantFeature.EXTERNAL_ROUTING.getId() );

        return sqlDataEntity.singletonSelect(loadDomainSettingsQuery, ORG_ID, orgId, data -> {
            DomainSettings domainSettings = DomainSettingsConverter.convert( data.getString( DOMAIN_SETTINGS_FIELD_NAME ) );
            // When the feature lookup yields null, the column is not read and the flag is false.
            boolean salesForceGatewayEnabled = tenantFeatures == null ? false :  data.getObject( "salesForceGatewayEnabled", Boolean.class );
            domainSettings.setSalesForceGatewayEnabled( salesForceGatewayEnabled );
            return domainSettings;
        } );
    }

    private DomainColdTransferSettingsData getDomainColdTransferSettingsForOrgId( Long orgId )
    {
        //this method is private which is used only in getDomainColdTransferSettingsData with parameter not null, skip null check
        LOG.debug( "CACHE MISS : getting domain cold transfer settings from database for {}", orgId );

        return sqlDataEntity.singletonSelect(loadDomainColdTransferSettingsQuery, ORG_ID, orgId, data -> {
            // Three cold-transfer values are copied from the row into an object tied to this org.
            DomainColdTransferSettingsData settings = new DomainColdTransferSettingsData( orgId );
            settings.setColdTransferTimeout( data.getObject( "coldTransferTimeout", Integer.class ) );
            settings.setColdTransferActionOnTimeout( data.getObject( "coldTransferActionOnTimeout", Integer.class ) );
            settings.setColdTransferAgentCanSetSettings( data.getObject( "coldTransferAgentCanSetSettings", Boolean.class ) );
            return settings;
        } );
    }

    private TenantFeatures getDomainSettingsForFeature( Long orgId, Long featureId )
    {
        Map<String, Object> paramValues = new HashMap<>();
        paramValues.put( ORG_ID, orgId );
        paramValues.put( "featureId", featureId );
        // One row per org and feature id becomes a TenantFeatures holding the tenantFeature
        // column.
        return sqlDataEntity.singletonSelect(loadTenantFeaturesQuery, paramValues, data -> new TenantFeatures( orgId, data.getObject( "tenantFeature", Integer.class ) ) );
    }

    public void invalidateDomainSettings( final Long orgId )
    {
        LOG.debug( "Domain setting invalidated for {}", orgId );

        IF9Lock lock = localLockFactory.getLock( "org." + orgId + "." + domainSettingStore.getName(), LocalLockType.GENERIC );
        // Taken before the try, so the finally block only unlocks a lock that was acquired.
        LockUtils.lockOrThrow( lock );
        try
        {
            // Removal errors are logged and swallowed, so callers cannot tell whether the entry
            // was dropped.
            domainSettingStore.remove( getDomainSettingsKey( orgId ) );
        }
        catch( Exception e )
        {
            LOG.catching( e );
        }
        finally
        {
            lock.unlock();
        }
    }

    public void invalidateDomainColdTransferSettings( final Long orgId )
    {
        LOG.info( "Domain cold transfer settings are invalidated for {}", orgId );
        IF9Lock lock = localLockFactory.getLock( "org." + orgId + "." + domainColdTransferSettingStore.getName(), LocalLockType.GENERIC );
        LockUtils.lockOrThrow( lock );
        try
        {
            // Uses the same orgId:UID key format as domain settings, but in its own store and
            // under its own lock.
            domainColdTransferSettingStore.remove( getDomainSettingsKey( orgId ) );
        }
        catch( Exception e )
        {
            LOG.catching( e );
        }
        finally
        {
            lock.unlock();
        }
    }

}
