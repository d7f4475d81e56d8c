/*
 * Variant of AeroClient that takes hosts from its own cluster name when configured there and from
 * the default prefix otherwise, while always using the default prefix's client policy. Because
 * hasClusterHosts returns true, postConstruct never renames the cluster.
 */
package com.syratec.core.data.store.connector;

import com.aerospike.client.Host;
import com.aerospike.client.policy.ClientPolicy;

import javax.annotation.PostConstruct;

public class AeroClientForCacheStores extends AeroClient {

    public AeroClientForCacheStores(String aerospikeClusterName) {
        super(aerospikeClusterName);
    }
    
    @Override
    @PostConstruct
    public void init() {
        super.init();    
    }
    
    @Override
    protected Host[] getClusterHosts() {
        // The host fallback is decided here, not in postConstruct, so getAerospikeClusterName
        // keeps the configured name.
        if (getUtil().hasAerospikeHosts(getAerospikeClusterName())) {
            return getUtil().getAerospikeHosts(getAerospikeClusterName());
        }
        // try default instead
        return getUtil().getAerospikeHosts(DEFAULT_AEROSPIKE_CLUSTER_PROPERTY_PREFIX);
    }
    
    @Override
    protected ClientPolicy getClientPolicy() {
        return getUtil().getAerospikeClientPolicy(DEFAULT_AEROSPIKE_CLUSTER_PROPERTY_PREFIX);
    }
    
    @Override
    protected boolean hasClusterHosts() {
        return true;
    }

}
