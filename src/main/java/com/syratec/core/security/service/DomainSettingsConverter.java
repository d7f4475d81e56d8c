/*
 * Turns the raw domain settings string into a DomainSettings object by parsing it with
 * DomainConfig and copying agent, supervisor, session-expiry and time-zone values across. Failures
 * of the two caught checked kinds are logged and rethrown as an F9RuntimeException with code 500,
 * so callers only see unchecked exceptions.
 */
package com.syratec.core.security.service;

import com.syratec.cc.utils.DomainConfig;
import com.syratec.core.db.ISQLException;
import com.syratec.core.excp.F9ExceptionCodes;
import com.syratec.core.security.data.DomainSettings;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.util.XMLConfig;

public class DomainSettingsConverter
{
    private final static ILogger LOG = Log4jLogger.build( DomainSettingsConverter.class );

    /**
     * Static methods only, so no instances are made.
     */
    private DomainSettingsConverter()
    {
    }

    public static DomainSettings convert(String domainSettings)
    {
        // The settings object is created from the raw string before parsing and then filled in; it
        // is returned only if every copy step succeeds.
        DomainSettings settings = new DomainSettings( domainSettings );
        try
        {
            DomainConfig config = new DomainConfig( domainSettings );
            settings.setReasonCodesEnabled( config.getReasonCodesEnabled() );
            settings.setCanGetDialpadBeforeConnection( config.getAgentMiscConfig().isDialpadBeforeConnection() );
            settings.setCanShowDialAttempts( config.getAgentMiscConfig().isShowDialAttempts() );
            settings.setSessionExpirationEnabled( config.getWebSessionExpirationEnabled() );
            settings.setMaxInactiveTime( config.getWebMaxInactiveTime() );
            settings.setWarnTimeBeforeExpiration( config.getWebWarnTimeBeforeExpiration() );
            settings.setAgentPermissionOverridden( config.getClientAppTypeOverload() );
            settings.setAgentPermission( config.getClientAppType() );
            settings.setSupervisorPermissionOverridden( config.getSupervisorAppTypeOverload() );
            settings.setSupervisorPermission( config.getSupervisorAppType() );
            // Only the zone's ID string is kept.
            settings.setDefaultTimeZone( config.getDefaultTimeZone().getID() );
            return settings;
        }
        catch( ISQLException | XMLConfig.XMLConfigException e )
        {
            LOG.error( "Failed to get domain config", e );
            throw F9ExceptionCodes.f9RuntimeException( 500L );
        }
    }
}
