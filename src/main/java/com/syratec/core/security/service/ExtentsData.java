/*
 * Holds one account's licensing limits, an extents flag and a country code, stamped with its
 * creation time so a cache can tell when it is stale. Values are filled through setters after
 * construction. Only the constructor sets the time, so freshness is counted from creation, not
 * from the last setter call.
 */
package com.syratec.core.security.service;

import java.util.concurrent.TimeUnit;

public class ExtentsData
{
    // timeout for the extents cache
    private static final long SETTINGS_EXPIRY_TIME = TimeUnit.MINUTES.toMillis( 5 );

    /**
     * Milliseconds since the epoch at construction; because it is final, an entry cannot be
     * refreshed in place and must be replaced.
     */
    private final long timeStamp;

    private int maxSFAgents;
    private int maxADTAgents;
    private int maxNSAgents;
    private int maxORAAgents;
    private int maxMSDCAgents;
    private int maxZDAgents;
    private int maxVideoAgents;
    private int maxWebAnalyticsAgents;
    /**
     * These five fields are long while the eight above are int; getters and setters use the
     * matching type.
     */
    private long extentsFlag;
    private long maxClearviewDashboardAgents;
    private long maxSmsAgents;
    private long maxSocialAgents;
    private long maxMessagingDeveloperUsers;
    /**
     * Null until set; DomainSettingsProvider fills it with "1" when the database value is blank.
     */
    private String countryCode;

    public ExtentsData()
    {
        this.timeStamp = System.currentTimeMillis();
    }

    /**
     * Example: with the 5-minute window of 300,000 ms, an entry created at 1,000,000 ms is still
     * fresh at 1,300,000 ms, since 1,000,000 is not below 1,000,000. It counts as expired from
     * 1,300,001 ms on.
     */
    public boolean isExpired()
    {
        return timeStamp < ( System.currentTimeMillis() - SETTINGS_EXPIRY_TIME );
    }

    public long getExtentsFlag()
    {
        return extentsFlag;
    }

    public void setExtentsFlag( long extentsFlag )
    {
        this.extentsFlag = extentsFlag;
    }

    public int getMaxSFAgents()
    {
        return maxSFAgents;
    }

    public void setMaxSFAgents( int maxSFAgents )
    {
        this.maxSFAgents = maxSFAgents;
    }

    public int getMaxADTAgents()
    {
        return maxADTAgents;
    }

    public void setMaxADTAgents( int maxADTAgents )
    {
        this.maxADTAgents = maxADTAgents;
    }

    public int getMaxNSAgents()
    {
        return maxNSAgents;
    }

    public void setMaxNSAgents( int maxNSAgents )
    {
        this.maxNSAgents = maxNSAgents;
    }

    public int getMaxORAAgents()
    {
        return maxORAAgents;
    }

    public void setMaxORAAgents( int maxORAAgents )
    {
        this.maxORAAgents = maxORAAgents;
    }

    public int getMaxMSDCAgents()
    {
        return maxMSDCAgents;
    }

    public void setMaxMSDCAgents( int maxMSDCAgents )
    {
        this.maxMSDCAgents = maxMSDCAgents;
    }

    public int getMaxZDAgents()
    {
        return maxZDAgents;
    }

    public void setMaxZDAgents( int maxZDAgents )
    {
        this.maxZDAgents = maxZDAgents;
    }

    public int getMaxVideoAgents()
    {
        return maxVideoAgents;
    }

    public void setMaxVideoAgents( int maxVideoAgents )
    {
        this.maxVideoAgents = maxVideoAgents;
    }

    public int getMaxWebAnalyticsAgents()
    {
        return maxWebAnalyticsAgents;
    }

    public void setMaxWebAnalyticsAgents( int maxWebAnalyticsAgents )
    {
        this.maxWebAnalyticsAgents = maxWebAnalyticsAgents;
    }

    public long getMaxClearviewDashboardAgents()
    {
        return maxClearviewDashboardAgents;
    }

    public void setMaxClearviewDashboardAgents( long maxClearviewDashboardAgents )
    {
        this.maxClearviewDashboardAgents = maxClearviewDashboardAgents;
    }

    public long getMaxSmsAgents()
    {
        return maxSmsAgents;
    }

    public void setMaxSmsAgents( long smsAgents )
    {
        this.maxSmsAgents = smsAgents;
    }

    public long getMaxSocialAgents()
    {
        return maxSocialAgents;
    }

    public void setMaxSocialAgents( long socialAgents )
    {
        this.maxSocialAgents = socialAgents;
    }

    public long getMaxMessagingDeveloperUsers()
    {
        return maxMessagingDeveloperUsers;
    }

    public void setMaxMessagingDeveloperUsers( long messagingDeveloperUsers )
    {
        this.maxMessagingDeveloperUsers = messagingDeveloperUsers;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public void setCountryCode( String countryCode )
    {
        this.countryCode = countryCode;
    }
}
