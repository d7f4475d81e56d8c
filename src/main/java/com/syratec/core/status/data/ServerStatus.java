package com.syratec.core.status.data;

import com.syratec.core.app.Clock;
import com.syratec.core.db.data.SourceType;
import com.syratec.core.lifecycle.AppState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * This class is a model for server status data (works like a data bus between all agent UI server components
 * with regard to the state of their services and facilities).
 * 
 *
 */
public class ServerStatus implements Cloneable{
	
    /**
     * Health strings for the load balancer: "1" means this node can take traffic, "0" means it
     * cannot.
     */
    public static final String WORKING = "1";
    public static final String NOT_WORKING = "0";

// constructor
	
    /**
     * ServerStatus constructor creates data model with Solr marked as connected, all other connections set to false
     * and all last updates set to current time
     */
    public ServerStatus() {
        // Initial state comes from the field initializers. Solr starts true, Aerospike and both
        // RabbitMQ flags start false, every timestamp is the construction time, and appState is
        // STARTING.
        super();
    }
	
// variables
	
    /**
     * indicates the connection state of Aerospike data store client
     */
    @JsonIgnore
    private AtomicBoolean aerospikeConnected = new AtomicBoolean();
    /**
     * when the "aerospikeConnected" variable was last updated
     */
    @JsonIgnore
    private long aerospikeLastUpdated = Clock.systemClock().read();
    /**
     * indicates if connection to VCC rabbitMQ service is established
     */
    @JsonIgnore
    private AtomicBoolean vccRabbitMQConnected = new AtomicBoolean();
    /**
     * last time when "vccRabbitMQConnected" variable was set
     */
    @JsonIgnore
    private long vccRabbitMQLastUpdated = Clock.systemClock().read();
    /**
     * indicates if connection to SCC rabbitMQ service is established
     */
    @JsonIgnore
    private AtomicBoolean sccRabbitMQConnected = new AtomicBoolean();
    /**
     * last time when "sccRabbitMQConnected" variable was set
     */
    @JsonIgnore
    private long sccRabbitMQLastUpdated = Clock.systemClock().read();
    /**
     * indicates if connection to SCC MySQL server is established, per tenant (-1 for the main source)
     */
    @JsonIgnore
    private Map<Long, Boolean> sccMySQLConnected = new ConcurrentHashMap<>();
    /**
     * indicates if connection to Solr is established
     */
    @JsonIgnore
    private AtomicBoolean solrConnected = new AtomicBoolean(true);
    /**
     * last time when "solrConnected" variable was set
     */
    @JsonIgnore
    private long solrLastUpdated = Clock.systemClock().read();
    /**
     * indicates server application context status: not started, started, etc.
     */
    @JsonIgnore
    private AppState appState = AppState.STARTING;
	
// accessors
	
    /**
     * Gets the connection state of Aerospike service.
     * @return true if the connection is established, false otherwise.
     */
    public boolean isAerospikeConnected() {
        return aerospikeConnected.get();
    }

    /**
     * Sets the connection state of Aerospike service.
     * @param aerospikeConnected true if the connection is established, false otherwise.
     */
    public void setAerospikeConnected(boolean aerospikeConnected) {
        // The swap only runs when the flag holds the opposite value, so the flag always ends up
        // equal to the argument. The timestamp moves on every call even when the value is
        // unchanged, so repeated "down" reports keep pushing back the reconnect window.
        this.aerospikeConnected.compareAndSet(!aerospikeConnected, aerospikeConnected);
        this.aerospikeLastUpdated = Clock.systemClock().read();
    }

    /**
     * Gets the connection status of VCC Rabbit MQ service.
     * @return true if the connection is established, false otherwise.
     */
    public boolean isVccRabbitMQConnected() {
        return vccRabbitMQConnected.get();
    }

    /**
     * Sets the connection status of VCC Rabbit MQ service.
     * @param vccRabbitMQConnected true if the connection is established, false otherwise.
     */
    public void setVccRabbitMQConnected(boolean vccRabbitMQConnected) {
        this.vccRabbitMQConnected.compareAndSet(!vccRabbitMQConnected, vccRabbitMQConnected);
        this.vccRabbitMQLastUpdated = Clock.systemClock().read();
    }

    /**
     * Gets the connection status of SCC Rabbit MQ service.
     * @return true if the connection is established, false otherwise.
     */
    public boolean isSccRabbitMQConnected() {
        return sccRabbitMQConnected.get();
    }

    /**
     * Sets the connection status of SCC Rabbit MQ service.
     *
     * @param sccRabbitMQConnected true if the connection is established, false otherwise.
     */
    public void setSccRabbitMQConnected(boolean sccRabbitMQConnected) {
        this.sccRabbitMQConnected.compareAndSet(!sccRabbitMQConnected, sccRabbitMQConnected);
        this.sccRabbitMQLastUpdated = Clock.systemClock().read();
    }

    /**
     * Gets the connection status of SCC MySQL server.
     * @return true if the connection is established, false otherwise.
     */
    public boolean isSccMySQLConnected(long tenantID) {
        // The main source (key -1) counts as connected until it is first reported. A tenant counts
        // as down only when it is explicitly stored as false. Example: with {-1=true, 7=false},
        // tenant 7 gives false and tenant 8 gives true.
        return sccMySQLConnected.getOrDefault(-1l, true) && !Boolean.FALSE.equals(sccMySQLConnected.get(tenantID));
    }

    /**
     * Sets the connection status of SCC MySQL server.
     *
     * @param sccMySQLConnected true if the connection is established, false otherwise.
     */
    public void setSccMySQLConnected(long tenantID, boolean sccMySQLConnected, SourceType sourceType) {
        // SCC_MAIN always goes under -1, whatever tenantID is passed. The int -1 and the long
        // tenantID promote to long, so the boxed key is Long -1L and matches the -1l lookup in
        // isSccMySQLConnected. Unlike the other setters, this one stamps no timestamp. A null
        // sourceType throws NullPointerException.
        Long tenantIDAux = sourceType.equals(SourceType.SCC_MAIN) ? -1 : tenantID;
        this.sccMySQLConnected.put(tenantIDAux, sccMySQLConnected);
    }

    /**
     * Gets the client connected state of Solr service.
     *
     * @return true if the connection is established, false otherwise.
     */
    public boolean isSolrConnected() {
        return solrConnected.get();
    }

    /**
     * Sets the client connected state of Solr service.
     *
     * @param solrConnected true if the connection is established, false otherwise.
     */
    public void setSolrConnected(boolean solrConnected) {
        this.solrConnected.compareAndSet(!solrConnected, solrConnected);
        this.solrLastUpdated = Clock.systemClock().read();
    }

    /**
     * Gets the application life cycle state.
     *
     * @return state of the application life cycle
     */
    public AppState getAppState() {
        return appState;
    }

    /**
     * Sets the application life cycle state.
     *
     * @param appState
     */
    public void setAppState(AppState appState) {
        this.appState = appState;
    }

// service methods

    /**
     * String status of this server. Set to 1 when the application is started and rabbitMQ and aerospike are
     * connected. Set to 0 otherwise.
     *
     * @return 1 when rabbitMQ and aerospike connected, 0 when either is disconnected.
     */
    public String getStatus() {
		/*
		 Both the message bus and aerospike are required; if either of them is down then this node can't be
		 load balanced.
		 */
        if (this.appState != null && !this.appState.equals(AppState.STARTED)) {
            return NOT_WORKING;
        }
        // Reached only when appState is STARTED or null. Solr, SCC RabbitMQ and SCC MySQL never
        // affect this result.
        return (aerospikeConnected.get() && vccRabbitMQConnected.get()) ? WORKING : NOT_WORKING;
    }

    /**
     * String status of this server, depending on the services the given context path relies on.
     *
     * @param applicationContext Application Context Path.
     * @return 1 when the services required by the context are connected, 0 otherwise.
     */
    public String getStatus(String applicationContext) {
        /*
         * CHECK THE APPLICATION STATE.
         */
        if (this.appState != null && !this.appState.equals(AppState.STARTED)) {
            return NOT_WORKING;
        }

        /*
         * CHECK THE APPLICATION CONTEXT PATH.
         */
        if (applicationContext != null) {
            // A switch on a null String would throw NullPointerException, hence the guard. Both
            // null and unknown paths fall back to the full Aerospike plus VCC RabbitMQ check.
            switch (applicationContext) {
                case "/appsvcs":
                    return getStatus();
                case "/strsvcs":
                case "/clients":
                    return this.aerospikeConnected.get() ? WORKING : NOT_WORKING;   //STRSVCS and /clients only check Aerospike.
                case "/vccsvcs":
                    return (this.aerospikeConnected.get() && this.vccRabbitMQConnected.get()) ? WORKING : NOT_WORKING;  //VCCSVCS check both Aerospike &
                // RabbitMQ.
                default:
                    return getStatus();
            }
        }
        return getStatus();
    }

    /**
     * Gets the time when aerospikeConnected state was last updated.
     * It's used to calculate time passed since the last check.
     *
     * @return the time
     */
    public long getAerospikeStateLastUpdated() {
        return this.aerospikeLastUpdated;
    }

    /**
     * Gets the time when vccRabbitMQConnected state was last updated.
     * It's used to calculate time passed since the last check.
     *
     * @return the time
     */
    public long getVccRabbitMQStateLastUpdated() {
        return this.vccRabbitMQLastUpdated;
    }

    /**
     * Gets the time when sccRabbitMQConnected state was last updated.
     * It's used to calculate time passed since the last check.
     *
     * @return the time
     */
    public long getSccRabbitMQStateLastUpdated() {
        return this.sccRabbitMQLastUpdated;
    }


    /**
     * Gets the time when solrConnected state was last updated.
     * It's used to calculate time passed since the last check.
     *
     * @return the time
     */
    public long getSolrLastStateUpdated() {
        return this.solrLastUpdated;
    }


    @Override
    public ServerStatus clone() {
        // Building through the constructor creates fresh atomics, which are then loaded with this
        // instance's values. The flags and timestamps in the copy are a snapshot taken at this
        // call.
        ServerStatus clone = new ServerStatus();
        clone.aerospikeConnected.set(this.aerospikeConnected.get());
        clone.vccRabbitMQConnected.set(this.vccRabbitMQConnected.get());
        clone.sccRabbitMQConnected.set(this.sccRabbitMQConnected.get());
        clone.sccMySQLConnected.putAll(this.sccMySQLConnected);
        clone.solrConnected.set(this.solrConnected.get());
        clone.aerospikeLastUpdated = this.aerospikeLastUpdated;
        clone.vccRabbitMQLastUpdated = this.vccRabbitMQLastUpdated;
        clone.sccRabbitMQLastUpdated = this.sccRabbitMQLastUpdated;
        clone.solrLastUpdated = this.solrLastUpdated;
        clone.appState = this.appState;
        return clone;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("ServerStatus ");

        builder.append("aerospikeConnected:").append(aerospikeConnected.get());

        builder.append(" aerospikeLastUpdated:").append(aerospikeLastUpdated);

        builder.append(" vccRabbitMQConnected:").append(vccRabbitMQConnected.get());

        builder.append(" vccRabbitMQLastUpdated:").append(vccRabbitMQLastUpdated);

        builder.append(" sccRabbitMQConnected:").append(sccRabbitMQConnected.get());

        builder.append(" sccRabbitMQLastUpdated:").append(sccRabbitMQLastUpdated);

        builder.append(" sccMySQLConnected:").append(sccMySQLConnected);

        builder.append(" solrConnected:").append(solrConnected.get());

        builder.append(" solrLastUpdated:").append(solrLastUpdated);

        // Uses the context-free getStatus(), so the printed status always reflects the Aerospike
        // plus VCC RabbitMQ check.
        builder.append(" status:").append(getStatus());

        return builder.toString();
    }
}
