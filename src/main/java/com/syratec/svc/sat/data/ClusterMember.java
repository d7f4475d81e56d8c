package com.syratec.svc.sat.data;

/**
 * One member (host and port) of a cluster, in a data center, with its state ("enabled" or
 * "disabled").
 */
public class ClusterMember {

	public String state;
	public Long dcId;
	private String host;
	private int port;

	public ClusterMember(String host, int port, String state, Long dcId) {
		this.host = host;
		this.port = port;
		this.state = state;
		this.dcId = dcId;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
