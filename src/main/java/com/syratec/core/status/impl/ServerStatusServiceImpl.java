package com.syratec.core.status.impl;

import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.data.store.connector.AeroClient;
import com.syratec.core.db.data.SourceType;
import com.syratec.core.lifecycle.ILifeCycleManager;
import com.syratec.core.security.data.PermissionEnum;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.util.SecurityUtil;
import com.syratec.core.status.data.ChannelStatuses;
import com.syratec.core.status.data.ServerStatus;
import com.syratec.core.status.interfaces.IServerStatusService;
import com.syratec.svc.agent.info.ChannelType;
import com.syratec.svc.base.util.Utils;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for getting and updating the latest service and facilities statuses (such as databases, message buses;
 * used by resilient-to-failures application logic, as well as load balancing).
 * 
 *
 */
public class ServerStatusServiceImpl implements IServerStatusService {

//	variables
	
	private static final Logger logger = LogManager.getLogger(ServerStatusServiceImpl.class);

    /**
     * RabbitMQ/Aerospike server status holder.
     * Keeps up-to-date information on the state of remote servers.
     */
    private final ServerStatus serverStatus;
    /**
     * Milliseconds to wait before another try to connect to Aerospike when there is a failed attempt.
     * Time elapsed between a failed attempt and current time is generally expected to be >= this value.
     */
    private int aerospikeLostConnectionRetryMS = 2000;
    /**
     * Milliseconds to wait before another try to connect to vcc Rabbit MQ service when there is a failed attempt.
     * Time elapsed between a failed attempt and current time is generally expected to be >= this value.
     */
    private int vccRabbitMQLostConnectionRetryMS = 3000;
    /**
     * Milliseconds to wait before another try to connect to scc Rabbit MQ service when there is a failed attempt.
     * Time elapsed between a failed attempt and current time is generally expected to be >= this value.
     */
    private int sccRabbitMQLostConnectionRetryMS = 3000;
    /**
     * Milliseconds to wait before another try to connect to scc MySQL service when there is a failed attempt.
     * Time elapsed between a failed attempt and current time is generally expected to be >= this value.
     */
    private int sccMySQLLostConnectionRetryMS = 4000;
    /**
     * Milliseconds to wait before another try to connect to Solr service when there is a failed attempt.
     * Time elapsed between a failed attempt and current time is generally expected to be >= this value.
     */
    private int solrLostConnectionRetryMS = 3000;


//  constructors/initializers

    /**
     * Constructor to create application execution status holder object.
     */
    public ServerStatusServiceImpl() {
        // Each service instance owns one ServerStatus, and every setter and check in this class
        // reads and writes that single holder.
        logger.entry("Constructor");
        this.serverStatus = new ServerStatus();
    }


//	service methods

    /**
     * Returns status code to be used by the load balancer to decide on working/nonworking server.
     * Can be called by separate thread to check on server health.
     *
     * @return 1 when the services required by the current context are connected, 0 otherwise.
     */
    @Override
    public String getStatus() {
        // Each call refreshes Aerospike and application state from the live beans before
        // answering.
        logger.entry("getStatus", serverStatus);
        /*
         * CHECK AEROSPIKE STATUS.
         */
        try {
            // A missing bean or a failing check is only logged, and the answer then uses the last
            // recorded Aerospike state.
            AeroClient aeroClient = (AeroClient) SpringApplicationContext.getBean("aeroClient");
            if (aeroClient != null) {
                // This stamps the Aerospike timestamp on every probe, even when the state is
                // unchanged.
                setAerospikeConnected(aeroClient.checkClientConnected());
            }
        } catch (Exception e) {
            logger.catching(e);
        }

        /*
         * CHECK THE LIFE CYCLE EVENT.
         */
        try {
            ILifeCycleManager lifeCycleManager = (ILifeCycleManager) SpringApplicationContext.getBean("lifeCycleManager");
            if (lifeCycleManager != null) {
                // The lifecycle state must be copied before evaluating, because ServerStatus
                // answers "0" for anything but STARTED or null.
                serverStatus.setAppState(lifeCycleManager.getAppState());
            }
        } catch (Exception e) {
            logger.catching(e);
        }
        // The servlet context path decides which services count, for example "/strsvcs" checks
        // Aerospike only.
        return logger.exit(this.serverStatus.getStatus(SecurityUtil.getServletContextPath()));
    }

    /**
     * Returns actual server status data (SCC/Aerospike/Voice connectivity).
     * @return Actual server status data.
     */
    @Override
    public ServerStatus getServerStatus() {
        logger.entry("getServerStatus");
        // Returns a copy, so the flags and timestamps the caller sees stay fixed after this call.
        return logger.exit(this.serverStatus.clone());
    }

    @Override
    public ChannelStatuses getChannelStatuses() {
        // A session user is required; a null user throws NullPointerException on first use.
        UserPrincipal user = SessionHolder.getSession().getUser();

        final Collection<String> available = new ArrayList<>();
        final Collection<String> unavailable = new ArrayList<>();

        // ALL TEXT CHANNELS:
        boolean textUp = isSCCRabbitMQConnected() && isSCCMySQLConnected( -1l);
        if(user.getSccTenantId() != null) {
            textUp = textUp && isSCCMySQLConnected( user.getSccTenantId());
        }
        // Voice calls and voicemail depend only on VCC RabbitMQ.
        boolean voiceUp = isVCCRabbitMQConnected();
        // Instant messaging needs the main SCC MySQL source plus VCC RabbitMQ. It is listed for
        // every user, with no permission check.
        boolean imUp = isSCCMySQLConnected( - 1l) && isVCCRabbitMQConnected();

        for(ChannelType channelType: ChannelType.TEXT_CHANNELS)
        {
            // Channels the user lacks permission for go in neither list.
            if (user.hasPermission(channelType.getPermission())) {
                (textUp ? available : unavailable).add(channelType.getCaption());
            }
        }
        if(user.hasPermission(PermissionEnum.IS_VOICE_MEDIA_ENABLED)) {
            (voiceUp ? available : unavailable).add( "CALL");
        }
        if(user.hasPermission(PermissionEnum.CAN_PROCESS_SKILL_VOICEMAIL)) {
            (voiceUp ? available : unavailable).add( "VOICE_MAIL");
        }
        (imUp ? available : unavailable).add( "INSTANT_MESSAGING");

        ChannelStatuses statuses = new ChannelStatuses();
        statuses.setAvailableChannelsCollection( available);
        statuses.setUnavailableChannelsCollection( unavailable);
        return statuses;
    }

    /**
     * Sets this server status as being connected or not connected to Aerospike data grid.
     * @param connected true sets as being connected, false otherwise.
     */
    @Override
    public void setAerospikeConnected(boolean connected) {
        logger.entry("setAerospikeConnected", connected);
        this.serverStatus.setAerospikeConnected(connected);
    }

    /**
     * Sets this server status as being connected or not connected to VCC rabbitMQ message bus.
     * @param connected true sets as being connected, false otherwise.
     */
    @Override
    public void setVCCRabbitMQConnected(boolean connected) {
        logger.entry("setVCCRabbitMQConnected", connected);
        this.serverStatus.setVccRabbitMQConnected(connected);
    }

    /**
     * Sets this server status as being connected or not connected to SCC rabbitMQ message bus.
     * @param connected true sets as being connected, false otherwise.
     */
    @Override
    public void setSCCRabbitMQConnected(boolean connected) {
        logger.entry("setSCCRabbitMQConnected", connected);
        this.serverStatus.setSccRabbitMQConnected(connected);
    }

    /**
     * Sets this server status as being connected or not connected to SCC mySQL server.
     * @param connected true sets as being connected, false otherwise.
     */
    @Override
    public void setSCCMySQLConnected(Long tenantId, boolean connected, SourceType sourceType) {
        // A null tenantId drops the update entirely, even for SCC_MAIN, where the id would have
        // been replaced by -1.
        if (tenantId != null) {
            logger.entry("setSCCMySQLConnected", connected);
            this.serverStatus.setSccMySQLConnected(tenantId, connected, sourceType);
        }
    }

    @Override
    public void setSolrConnected(boolean connected) {
        logger.entry("setSolrConnected", connected);
        this.serverStatus.setSolrConnected(connected);
    }

    /**
     * Gets this server's sccRabbitMQ connection status.
     * @return true means it's connected to sccRabbitMQ.
     */
    @Override
	public boolean isSCCRabbitMQConnected() {
		return logger.exit( this.serverStatus.isSccRabbitMQConnected());
	}

    /**
     * Gets this server's vccRabbitMQ connection status.
     * @return true means it's connected to vccRabbitMQ.
     */
    @Override
	public boolean isVCCRabbitMQConnected() {
		return logger.exit( this.serverStatus.isVccRabbitMQConnected());
	}

    /**
     * Gets this server status as being connected or not connected to Aerospike data grid.
     * @return true means it's connected to Aerospike.
     */
    @Override
	public boolean isAerospikeConnected() {
		return logger.exit( this.serverStatus.isAerospikeConnected());
	}

    @Override
    public boolean isSCCMySQLConnected(Long tenantId) {
        // A null tenantId gives false. A tenant with no stored entry gives true while the main
        // source is up.
        if (tenantId != null) {
            return logger.exit( this.serverStatus.isSccMySQLConnected(tenantId));
        }
        return false;
    }

    @Override
    public boolean isSolrConnected() {
        return logger.exit(this.serverStatus.isSolrConnected());
    }

    /**
	 * Checks whether SCC rabbitMQ is connected or, if not, whether enough time has passed since the last state
	 * change to allow a reconnection attempt (see {@link #sccRabbitMQLostConnectionRetryMS}).
	 * @return true if connected or a reconnection attempt is allowed, false otherwise.
	 */
    @Override
	public boolean isSCCRabbitMQQualifiedToConnect() {
		// The timestamp changes on every set call, not only on real state changes. Continued
		// "down" reports therefore restart the 3000 ms default wait measured by
		// Utils.isAgeInMilliSecondsOlder.
		return logger.exit(this.serverStatus.isSccRabbitMQConnected() || Utils.isAgeInMilliSecondsOlder(this.serverStatus.getSccRabbitMQStateLastUpdated(), this.getSccRabbitMQLostConnectionRetryMS()));
	}

	/**
	 * Checks whether VCC rabbitMQ is connected or, if not, whether enough time has passed since the last state
	 * change to allow a reconnection attempt (see {@link #vccRabbitMQLostConnectionRetryMS}).
	 * @return true if connected or a reconnection attempt is allowed, false otherwise.
	 */
    @Override
	public boolean isVCCRabbitMQQualifiedToConnect() {
		// Same rule as SCC RabbitMQ, with its own timestamp and a 3000 ms default.
		return logger.exit(this.serverStatus.isVccRabbitMQConnected() || Utils.isAgeInMilliSecondsOlder(this.serverStatus.getVccRabbitMQStateLastUpdated(), this.getVccRabbitMQLostConnectionRetryMS()));
	}

	/**
	 * Determines whether aerospike is in connected state or not.
	 * If it is not then we check with time expiration, allowing to try to reconnect after the deadline is reached.
	 * @return true if it is available to connect, false otherwise (when it is still waiting for expiration).
	 */
    @Override
    public boolean isAerospikeQualifiedToConnect() {
        // With the 2000 ms default, each health probe in getStatus() re-stamps the Aerospike
        // timestamp, which restarts this wait.
        return logger.exit(
                this.serverStatus.isAerospikeConnected() ||
                        Utils.isAgeInMilliSecondsOlder(this.serverStatus.getAerospikeStateLastUpdated(), this.getAerospikeLostConnectionRetryMS()));
    }

    /**
     * Determines whether Solr is in connected state or not.
     * If it is not then we check with time expiration, allowing to try to reconnect after the deadline is reached.
     * @return true if it is available to connect, false otherwise (when it is still waiting for expiration).
     */
    @Override
    public boolean isSolrQualifiedToConnect() {
        // Solr starts as connected, so this holds true until the first "down" report.
        return logger.exit(
                this.serverStatus.isSolrConnected() ||
                        Utils.isAgeInMilliSecondsOlder(this.serverStatus.getSolrLastStateUpdated(), this.getSolrLostConnectionRetryMS()));
    }


//	spring-injected accessors

    
	/**
     * Gets the aerospike reconnection wait time when connection loss is caught.
	 * @return the aerospikeLostConnectionRetryMS
     */
    public int getAerospikeLostConnectionRetryMS() {
        return aerospikeLostConnectionRetryMS;
    }

    /**
	 * Sets the aerospike reconnection wait time when is connection loss caught.
	 * @param aerospikeLostConnectionRetryMS the aerospikeLostConnectionRetryMS to set
     */
    public void setAerospikeLostConnectionRetryMS(int aerospikeLostConnectionRetryMS) {
        // Read on every qualified-to-connect check, so a new value applies from the next check
        // without a restart.
        this.aerospikeLostConnectionRetryMS = aerospikeLostConnectionRetryMS;
    }

    /**
     * Gets the VCC rabbitMQ reconnection wait time when connection loss is caught.
     * @return the vccRabbitMQLostConnectionRetryMS
     */
    public int getVccRabbitMQLostConnectionRetryMS() {
        return vccRabbitMQLostConnectionRetryMS;
    }

    /**
     * Sets the VCC rabbitMQ reconnection wait time when is connection loss caught.
     *
     * @param vccRabbitMQLostConnectionRetryMS the vccRabbitMQLostConnectionRetryMS to set
     */
    public void setVccRabbitMQLostConnectionRetryMS(int vccRabbitMQLostConnectionRetryMS) {
        this.vccRabbitMQLostConnectionRetryMS = vccRabbitMQLostConnectionRetryMS;
    }

    /**
     * Gets the SCC rabbitMQ reconnection wait time when connection loss is caught.
     * @return the sccRabbitMQLostConnectionRetryMS
     */
    public int getSccRabbitMQLostConnectionRetryMS() {
        return sccRabbitMQLostConnectionRetryMS;
    }

    /**
     * Sets the SCC rabbitMQ reconnection wait time when is connection loss caught.
     *
     * @param sccRabbitMQLostConnectionRetryMS the sccRabbitMQLostConnectionRetryMS to set
     */
    public void setSccRabbitMQLostConnectionRetryMS(int sccRabbitMQLostConnectionRetryMS) {
        this.sccRabbitMQLostConnectionRetryMS = sccRabbitMQLostConnectionRetryMS;
    }

    /**
     * Gets the scc mySQL reconnection wait time when connection loss is caught.
     *
     * @return the sccMySQLLostConnectionRetryMS
     */
    public int getSccMySQLLostConnectionRetryMS() {
        return sccMySQLLostConnectionRetryMS;
    }

    /**
     * Sets the Scc mySQL reconnection wait time when is connection loss caught.
     *
     * @param sccMySQLLostConnectionRetryMS the sccMySQLLostConnectionRetryMS to set
     */
    public void setSccMySQLLostConnectionRetryMS(int sccMySQLLostConnectionRetryMS) {
        this.sccMySQLLostConnectionRetryMS = sccMySQLLostConnectionRetryMS;
    }

    /**
     * Gets the Solr reconnection wait time when connection loss is caught.
     *
     * @return the solrLostConnectionRetryMS
     */
    public int getSolrLostConnectionRetryMS() {
        return solrLostConnectionRetryMS;
    }

    /**
     * Sets the Solr reconnection wait time when is connection loss caught.
     *
     * @param solrLostConnectionRetryMS the solrLostConnectionRetryMS to set
     */
    public void setSolrLostConnectionRetryMS(int solrLostConnectionRetryMS) {
        this.solrLostConnectionRetryMS = solrLostConnectionRetryMS;
    }

}
