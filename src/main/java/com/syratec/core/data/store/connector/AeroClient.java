/*
 * Holds one Aerospike client connection for a named cluster, looking up its hosts and client
 * policy through DataStoreConnectorUtil under that cluster name used as a property prefix. After
 * construction, postConstruct falls back to the default prefix when no hosts are configured under
 * the given name, then tries to connect; a failure is only logged, and the connection is made
 * later by the first getClient call. init is synchronized, keeps an already connected client, and
 * reports the connection state to the server status service. For the default cluster, connectivity
 * is proved by test writes; for other clusters the client's own connected flag is used. As a
 * shutdown listener, the client is closed on application shutdown.
 */
package com.syratec.core.data.store.connector;

import com.aerospike.client.AerospikeClient;
import com.aerospike.client.AerospikeException;
import com.aerospike.client.Bin;
import com.aerospike.client.Host;
import com.aerospike.client.IAerospikeClient;
import com.aerospike.client.Key;
import com.aerospike.client.policy.ClientPolicy;
import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.data.IDataStore;
import com.syratec.core.data.Utils;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.lifecycle.IShutdownListener;
import com.syratec.core.status.interfaces.IServerStatusService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

/**
 * AeroClient is a wrapper for the AerospikeClient class - which maintains a connection to the cluster.
 */
public class AeroClient implements IShutdownListener {

    private static final ILogger LOG = Log4jLogger.build(AeroClient.class);
    public static final String DEFAULT_AEROSPIKE_CLIENT_BEAN_NAME = "aeroClient";
    public static final String DEFAULT_AEROSPIKE_CLUSTER_PROPERTY_PREFIX = "aerospike";
    /**
     * One literal serves as both the test record's user key and the value written into it, so test
     * writes never touch a real user's record.
     */
    private static final String NO_USER = "__NO_USER__";
    private static final Bin TEST_WRITE_BIN =  new Bin("v", NO_USER);
    @Resource(name = "entityUtil")
    private EntityUtil entityUtil;

    /**
     * Stays null until init succeeds or setClient is called; getClient relies on that null to
     * trigger a lazy connect.
     */
    private IAerospikeClient client;

    @Resource(name = "dataStoreConnectorUtil")
    private DataStoreConnectorUtil util;

    @Resource(name = "serverStatusServiceImpl")
    private IServerStatusService serverStatusService;

    /**
     * Can be overwritten with the default prefix in postConstruct, which also sends
     * checkClientConnected down the test-write path.
     */
    private String aerospikeClusterName;

    public AeroClient(String aerospikeClusterName) {
        this.aerospikeClusterName = aerospikeClusterName;
        LOG.trace("AeroClient Constructor");
    }

    @PostConstruct
    protected void postConstruct() {
        // Subclasses override hasClusterHosts, so whether this fallback can happen depends on the
        // subclass.
        if (!hasClusterHosts()) {
            aerospikeClusterName = DEFAULT_AEROSPIKE_CLUSTER_PROPERTY_PREFIX;
        }

        boolean success = true;
        long start = System.currentTimeMillis();
        // The return in the catch still runs the finally block, so elapsed time and success=false
        // are logged on failure too.
        try {
            LOG.info("AeroClient initializing...");
            init();
        } catch(Exception e) {
            success = false;
            LOG.warn("Unable to initialize to Aerospike. Will attempt to connect lazily when needed.", e);
            return;
        } finally {
            LOG.info("AeroClient took {} milliseconds to create Aerospike Connection. SuccessFull: {}",
                    (System.currentTimeMillis() - start), success);
        }
    }

    /**
     * The recheck inside this synchronized method lets a caller that arrives after another thread
     * connected return without building a second client.
     */
    protected synchronized void init() {
        // A client that exists but is disconnected is replaced by a new one rather than reused.
        if (client != null && client.isConnected()) {
            return;
        }
        ClientPolicy clientPolicy = getClientPolicy();
        Host[] hosts = getClusterHosts();
        logStartupParameters(hosts, clientPolicy);
        this.client = new AerospikeClient(clientPolicy, hosts);
        // The status flag is refreshed each time a new client is created, not on later
        // disconnects.
        serverStatusService.setAerospikeConnected(this.client.isConnected());
        LOG.info("Is Aeroclient connected: {}", client.isConnected());
    }

    protected ClientPolicy getClientPolicy() {
        return util.getAerospikeClientPolicy(aerospikeClusterName);
    }

    protected Host[] getClusterHosts() {
        return util.getAerospikeHosts(aerospikeClusterName);
    }

    protected boolean hasClusterHosts() {
        return util.hasAerospikeHosts(aerospikeClusterName);
    }

    private void logStartupParameters(Host[] hosts, ClientPolicy clientPolicy) {
        for (Host host : hosts) {
            LOG.info("AeroClient init host: {}:{}", host.name, host.port);
        }
        LOG.info("AeroClient init clientPolicy: [maxConnsPerNode: {} timeout: {} " + "maxSocketIdle: {}]",
                clientPolicy.maxConnsPerNode, clientPolicy.timeout, clientPolicy.maxSocketIdle);
    }

    protected DataStoreConnectorUtil getUtil() {
        return util;
    }

    public void setUtil(DataStoreConnectorUtil util) {
        this.util = util;
    }

    /**
     * Only a null client triggers init here, so a client that later disconnects is returned as is;
     * any exception from init reaches the caller.
     */
    public IAerospikeClient getClient() {
        if (client == null) {
            init();
        }
        return client;
    }

    public boolean checkClientConnected() {
        boolean connected = false;
        if(aerospikeClusterName.equals(DEFAULT_AEROSPIKE_CLUSTER_PROPERTY_PREFIX)) {
            connected = checkDefaultClientConnected();
        } else {
            // Non-default clusters are judged by the client's connected flag alone, without any
            // database operation.
            connected = client != null && client.isConnected();
        }
        return connected;
    }

    /**
     * Checks connectivity by test writes of a fixed key into the set used by the usernameTokenIdDataStore.
     */
    public boolean checkDefaultClientConnected() {
        boolean connected = false;
        // Check if we can perform Db operations
        if (client != null) {
            // Collect aerospike details from the usernameTokenIdDataStore bean
            String namespace = "freedom";
            String setName = "userNameStore";

            try {
                // The bean is looked up on every check; a missing bean or any other exception is
                // caught below and reported as not connected.
                IDataStore usernameTokenIdDataStore = (IDataStore) SpringApplicationContext.getBean("usernameTokenIdDataStore");
                Utils.AerospikeDetails aeroDetails = Utils.aerospikeDetails(usernameTokenIdDataStore);
                // When no details can be read from the bean, the literal namespace and set above
                // are used.
                if(aeroDetails != null) {
                    namespace = aeroDetails.namespace;
                    setName = aeroDetails.setName;
                }
                // create a key with a literal - not a real user
                Key key = new Key(namespace, setName, NO_USER);
                // Up to five writes are tried back to back with no pause, stopping at the first
                // success.
                for(int i = 0; i < 5; i++) {
                    if (doTestWrite(key)) {
                        connected = true;
                        break;
                    }
                }
            } catch (Exception e) {
                LOG.catching(e);
            }
        }
        return connected;
    }

    private boolean doTestWrite(Key key) {
        try {
            // A null policy makes the client use its default write policy; only AerospikeException
            // is caught here, other exceptions reach the caller's catch.
            client.put(null, key, TEST_WRITE_BIN);
            return true;
        } catch(AerospikeException ae) {
            LOG.trace("Test write was failed due to aerospike errorcode: {}", ae.getResultCode());
        }
        return false;
    }

    public void setClient(IAerospikeClient client) {
        this.client = client;
    }

    private void shutdown() {
        LOG.info("AeroClient.shutdown");
        if (client == null) {
            return;
        }
        // A failure to close is logged and not rethrown, so onShutdown returns normally either
        // way.
        try {
            client.close();
            LOG.info("AeroClient.shutdown completed");
        } catch (Exception e) {
            LOG.catching(e);
            LOG.error("AeroClient.shutdown error: {}", e.getMessage());
        }
    }

    @Override
    public int getPriority() {
        return Integer.MAX_VALUE - 1;
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

    @Override
    public void onShutdown(long timestamp) {
        LOG.trace("onShutdown timestamp: {}", timestamp);
        shutdown();
    }

    public String getAerospikeClusterName() {
        return aerospikeClusterName;
    }
}
