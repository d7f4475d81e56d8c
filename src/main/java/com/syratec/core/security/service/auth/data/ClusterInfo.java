package com.syratec.core.security.service.auth.data;

import java.io.Serializable;

/**
 * One cluster of a data center, reached at its host URL.
 */
public class ClusterInfo implements Serializable {

	private static final long serialVersionUID = 1001L;
	private String host;

	public ClusterInfo(final String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	@Override
	public String toString() {
		return "ClusterInfo{host=" + host + '}';
	}
}
