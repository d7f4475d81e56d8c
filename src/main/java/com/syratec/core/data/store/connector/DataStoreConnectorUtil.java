/*
 * Builds Aerospike connection settings from properties read through the injected EntityUtil, each
 * property name made by appending a fixed suffix to a caller-given cluster prefix. Hosts come from
 * a comma-separated list of host:port pairs, and getAerospikeHosts throws F9RuntimeException
 * naming the prefix when none is configured. The client policy takes three limits from properties,
 * each with a default.
 */
package com.syratec.core.data.store.connector;

import com.aerospike.client.Host;
import com.aerospike.client.policy.ClientPolicy;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.util.Utils;

import javax.annotation.Resource;

public class DataStoreConnectorUtil {
	private static final ILogger LOG=Log4jLogger.build(DataStoreConnectorUtil.class);

	private static final String AEROSPIKE_HOSTS = ".hosts";
	private static final String AEROSPIKE_CLIENTPOLICY_MAXTHREADS = ".clientPolicy.maxThreads";
	private static final int DEFAULT_CLIENTPOLICY_MAXTHREADS = 300;
	private static final String AEROSPIKE_CLIENTPOLICY_TIMEOUT_MS = ".clientPolicy.timeout.ms";
	private static final int DEFAULT_CLIENTPOLICY_TIMEOUT_MS = 3000;
	private static final String AEROSPIKE_CLIENTPOLICY_MAXSOCKETIDLE_SEC = ".clientPolicy.maxSocketIdle.sec";
	private static final int DEFAULT_CLIENTPOLICY_MAXSOCKETIDLE_SEC = 15;
	/**
	 * The format takes the cluster prefix, so prefix "main" yields a message naming main.hosts.
	 */
	private static final String CONFIG_ERROR_MSG = "Configuration Error: %s.hosts is not configured in one of the locations {${catalina.base}/conf/datasource.properties, ${f9-foundation.base}/conf/datasource-override.properties}";

	@Resource(name = "entityUtil")
	private EntityUtil entityUtil;

	public boolean hasAerospikeHosts(String aerospikeClusterPropertyPrefix) {
		return ( entityUtil.getHosts( aerospikeClusterPropertyPrefix + AEROSPIKE_HOSTS, ",", ":" ).isPresent() );
	}

	public Host[] getAerospikeHosts(String aerospikeClusterPropertyPrefix) {
		// For prefix "main" this reads the property main.hosts, splitting pairs on commas and host
		// from port on colons.
		return entityUtil.getHosts( aerospikeClusterPropertyPrefix + AEROSPIKE_HOSTS, ",", ":" ).orElseThrow(
				() -> new F9RuntimeException( String.format( CONFIG_ERROR_MSG, aerospikeClusterPropertyPrefix ) )
		);
	}

	public ClientPolicy getAerospikeClientPolicy(String aerospikeClusterPropertyPrefix) {
		ClientPolicy policy = new ClientPolicy();
		// The maxThreads property feeds maxConnsPerNode; each of the three values goes through
		// Utils.toInt with its default.
		policy.maxConnsPerNode = Utils.toInt( entityUtil.getProperty( aerospikeClusterPropertyPrefix + AEROSPIKE_CLIENTPOLICY_MAXTHREADS ),
				DEFAULT_CLIENTPOLICY_MAXTHREADS );
		policy.timeout = Utils.toInt( entityUtil.getProperty( aerospikeClusterPropertyPrefix + AEROSPIKE_CLIENTPOLICY_TIMEOUT_MS ),
				DEFAULT_CLIENTPOLICY_TIMEOUT_MS );
		policy.maxSocketIdle = Utils.toInt( entityUtil.getProperty( aerospikeClusterPropertyPrefix + AEROSPIKE_CLIENTPOLICY_MAXSOCKETIDLE_SEC ),
				DEFAULT_CLIENTPOLICY_MAXSOCKETIDLE_SEC );
		return policy;
	}

	/**
	 * Every method here depends on entityUtil, so this setter or resource injection must run
	 * before any call.
	 */
	public void setEntityUtil(EntityUtil entityUtil) {
		this.entityUtil = entityUtil;
	}
}
