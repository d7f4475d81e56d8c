/*
 * Picks an Aerospike client per farm: getClient reads the farm id stored in ExecutionContext under
 * CUR_FARM_ID and returns that farm's client, falling back to the inherited default client when no
 * id is set or no client can be found. Farm clients are kept in farmClients, filled by
 * initializeFarmClients from a SQL query listing cluster members per farm; members are grouped by
 * cluster into host arrays, and each farm receives its cluster's hosts. init starts a one-thread
 * scheduler that repeats this reload every five minutes, and getClient reloads on demand when an
 * entry or client is missing.
 */
package com.syratec.core.data.store.connector;

import com.aerospike.client.AerospikeClient;
import com.aerospike.client.AerospikeException;
import com.aerospike.client.Host;
import com.aerospike.client.IAerospikeClient;
import com.aerospike.client.policy.ClientPolicy;
import com.syratec.core.app.ExecutionContext;
import com.syratec.core.async.IAsyncMonitor;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FarmSelectedAeroClient extends AeroClient {
    private static final Logger logger = LogManager.getLogger(FarmSelectedAeroClient.class);

    @Resource private ISQLDataEntity sqlDataEntity;
    @Resource private Query loadAllFarmClustersByTypeQuery;
    @Resource private IAsyncMonitor asyncMonitor;

    /**
     * Keyed by farm id; wrapped so single get and put calls are synchronized, since getClient
     * reads it outside any lock while reloads write it.
     */
    private final Map<String, AeroFarm> farmClients = Collections.synchronizedMap( new HashMap<>() );
    private ScheduledExecutorService scheduler;
    /**
     * Monitor held by getClient around on-demand reloads; initializeFarmClients additionally
     * synchronizes on this instance.
     */
    private Integer lock = 1;

    public FarmSelectedAeroClient(String aerospikeClusterName) {
        super(aerospikeClusterName);
    }

    @Override
    @PostConstruct
    public void init() {
        // A failure in the inherited setup is logged and swallowed so the periodic farm reload is
        // still scheduled.
        try {
            super.init();
        }catch (Exception x){
            logger.catching(x);
        }
        //Periodically reload the farm clients
        scheduler = asyncMonitor.createScheduledExecutorService(1, "farm-aero-client" );
        Runnable runner = () -> {
            logger.entry( "Runnable.FarmSelectedAeroClient.run " );
            initializeFarmClients();
        };
        logger.info( "Data source reload scheduleAtFixedRate " + 60 * 5 + " seconds" );
        // The first reload runs 300 seconds after init and each later one 300 seconds after the
        // previous run ends; before that, farmClients is filled only by getClient.
        scheduler.scheduleWithFixedDelay( runner, 60 * 5, 60 * 5, TimeUnit.SECONDS );
    }

    @Override
    public IAerospikeClient getClient() throws AerospikeException {
        String farmId = ( String ) ExecutionContext.get( "CUR_FARM_ID" );
        if( farmId == null ) {
            return super.getClient();
        }else{
            // Unknown farm: reload under the lock and use the new client if the farm now appears.
            if ( farmClients.get( farmId ) == null ) {
                synchronized( lock ) {
                    initializeFarmClients();
                    if ( farmClients.get( farmId ) != null ) {
                        return farmClients.get( farmId ).client;
                    }
                }
                //If client is still null then return the main default one
                return super.getClient();
            }else{
                // Known farm whose entry may still hold a null client, which triggers a reload and
                // refetch.
                synchronized( lock ) {
                    IAerospikeClient client = farmClients.get( farmId ).client;
                    if ( client != null ) {
                        return client;
                    }
                    //If the current client is missing then reinitialize and refetch
                    initializeFarmClients();
                    if ( farmClients.get( farmId ) != null ) {
                        return farmClients.get( farmId ).client;
                    }
                }
                //If client is still null then return the main default one
                return super.getClient();
            }
        }
    }

    /**
     * A null load result keeps the current clients. A new farm gets a fresh client. A farm whose
     * hosts differ per AeroFarm.equals gets a new client stored before the old one is closed, so
     * readers never find the entry gone. Farms missing from the load stay in the map, and an error
     * on one farm is logged while the loop continues.
     */
    private synchronized void initializeFarmClients() {
        Map<String, AeroFarm> newFarms = loadAllClusterMembers();
        if( newFarms == null ) {
            return;
        }
        for( AeroFarm farm: newFarms.values() ) {
            try {
                AeroFarm oldFarm = farmClients.get( farm.farmId );
                if( oldFarm != null ) {
                    if( !oldFarm.equals( farm ) ) {
                        farmClients.put( farm.farmId, createClient( farm ) );
                        oldFarm.client.close();
                    }
                }else{
                    farmClients.put( farm.farmId, createClient( farm ) );
                }
            }catch(Exception ex){
                logger.catching(ex);
                logger.info("Continueing");
            }
        }
    }

    private AeroFarm createClient( AeroFarm farm ) {
        // Farm clients reuse the inherited client policy; the farm object passed in is given the
        // client and becomes the stored map value.
        ClientPolicy clientPolicy = getClientPolicy();
        AerospikeClient client = new AerospikeClient( clientPolicy, farm.hosts );
        logger.info( "Aeroclient connected? " + client.isConnected() );
        farm.client = client;
        return farm;
    }

    private Map<String, AeroFarm> loadAllClusterMembers() {
        Set<AeroClusterMember> members = new TreeSet<>();
        Map<String, Set<AeroClusterMember>> clusters = new HashMap<>();
        Map<String, AeroFarm> farms = new HashMap<>();
        Map<String, Object> paramValues = new HashMap<>();
        paramValues.put( "cl_sht_name", "MDB" );
        logger.entry( "loadAllFarmClustersByTypeQuery" );
        try {
            // The callback runs once per row, and each row describes one cluster member of a farm,
            // so one farm can span several rows.
            sqlDataEntity.select( loadAllFarmClustersByTypeQuery, paramValues, data -> {
                String id = data.getString( "farmId" );
                String name = data.getString( "farmName" );
                String clusterName = data.getString( "clusterName" );
                String clusterIdValue = data.getString( "clusterId" );
                String clusterMId = data.getString( "clusterMId" );
                String enabled = data.getString( "clusterState" );
                String cmHost = data.getString( "clusterMHost" );
                String cmPort = data.getString( "clusterMPort" );
                String hostIp = cmHost;
                if( cmHost != null ) {
                    // Text from the first percent sign on is dropped, e.g. host "a%b" becomes "a".
                    if( cmHost.contains( "%" ) ) {
                        hostIp = cmHost.substring( 0, cmHost.indexOf( "%" ) );
                    }
                    // Rows without a host add no member but still register their farm below.
                    AeroClusterMember clusterMember = new AeroClusterMember( id, name, clusterName, clusterIdValue, clusterMId, "", hostIp, cmPort, enabled );
                    members.add( clusterMember );

                    if( clusters.get( clusterMember.clusterId ) == null ) {
                        // The TreeSet orders members by memberId and keeps one member per
                        // memberId, so repeated rows give one host.
                        clusters.put( clusterMember.clusterId, new TreeSet<AeroClusterMember>() );
                    }
                    clusters.get( clusterMember.clusterId ).add( clusterMember );
                }

                // The first row for a farm fixes its cluster; clusterName here stores the cluster
                // id, which is matched against cluster keys below.
                if( farms.get( id ) == null ) {
                    AeroFarm newFarm = new AeroFarm();
                    newFarm.farmId = id;
                    newFarm.clusterName = clusterIdValue;
                    farms.put( id, newFarm );
                }
            } );

            for( String clusterId: clusters.keySet() ) {
                Set<AeroClusterMember> list = clusters.get( clusterId );
                if( list != null && list.size() > 0 ) {
                    Host[] hosts = new Host[ list.size() ];
                    int i = 0;
                    for( AeroClusterMember member: list ) {
                        // Integer.parseInt throws on a null or non-numeric port, which ends the
                        // whole load and makes it return null.
                        Host host = new Host( member.host, Integer.parseInt( member.port ) );
                        hosts[ i++ ] = host;
                    }
                    // Every farm on this cluster is given the same hosts array instance.
                    for( String key: farms.keySet() ) {
                        AeroFarm farm = farms.get(key);
                        if( farm.clusterName.equals( clusterId ) ) {
                            farm.hosts = hosts;
                        }
                    }
                }
            }
            return farms;
        }catch(Exception e) {
            logger.catching(e);
        }
        // Null marks a failed load, so initializeFarmClients keeps its current clients.
        return null;
    }

    /**
     * Farm entry whose equality looks only at hosts, compared by position on name and port, so a
     * reordered or changed host list counts as different and leads to a client rebuild.
     */
    class AeroFarm {
        String farmId;
        String clusterName;
        Host[] hosts;
        IAerospikeClient client;

        @Override
        public boolean equals( Object o ) {
            if( this == o ) return true;
            if( o == null || getClass() != o.getClass() ) return false;
            AeroFarm newFarm = ( AeroFarm ) o;
            if( hosts.length == newFarm.hosts.length ) {
                int i = 0;
                for( Host host: hosts ) {
                    if( host != null && newFarm.hosts[ i ] != null ) {
                        if( host.name.equals( newFarm.hosts[ i ].name ) && host.port == newFarm.hosts[ i ].port) {
                            i++;
                        }else{
                            return false;
                        }
                    }
                }
            }else{
                return false;
            }
            return true;
        }
    }

    /**
     * Cluster member row; hashCode, equals and compareTo all rely on memberId, and the TreeSets
     * use compareTo for ordering and duplicate removal.
     */
    class AeroClusterMember implements Comparable{
        AerospikeClient client;
        String farmId;
        String name;
        String clusterName;
        String clusterId;
        String memberId;
        String memberName;
        String host;
        String port;
        String enabled;
        AeroClusterMember(String farmId, String name, String clusterName, String clusterId, String memberId, String memberName, String host, String port, String enabled) {
            this.farmId = farmId;
            this.name = name;
            this.clusterName = clusterName;
            this.clusterId = clusterId;
            this.memberId = memberId;
            this.memberName = memberName;
            this.host = host;
            this.port = port;
            this.enabled = enabled;
        }
        @Override
        public int hashCode() {
            if( this.memberId != null ) {
                return this.memberId.hashCode();
            }else{
                return super.hashCode();
            }
        }
        @Override
        public boolean equals( Object obj ) {
            if( obj instanceof AeroClusterMember ) {
                if( this.memberId != null && this.memberId.equals( ( ( AeroClusterMember ) obj ).memberId ) ) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int compareTo( Object obj ) {
            if( obj instanceof AeroClusterMember ) {
                if(this.memberId != null && obj != null && ((AeroClusterMember) obj).memberId != null){
                    return this.memberId.compareTo(((AeroClusterMember) obj).memberId);
                }else{
                    // With a null memberId on either side the result is -1, never 0, so a TreeSet
                    // never merges such members as duplicates.
                    return -1;
                }
            }else{
                return 1;
            }
        }
    }
}
