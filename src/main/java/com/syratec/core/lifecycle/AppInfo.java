/*
 * Snapshot of this process's identity (server id, instance id, software version, host name) plus a
 * lifecycle state that starts as STARTING. The no-argument constructor reads each value from
 * AppUtil, so they come from its cache, system properties or host lookup. The four-argument
 * constructor stores the given values and pushes the first three into AppUtil, so later AppUtil
 * getters return them.
 */
package com.syratec.core.lifecycle;

public class AppInfo {
	protected String serverId;
	protected String instanceId;
	protected String softwareVersion;
	protected String hostName;
	protected AppState state = AppState.STARTING;
	
	public AppInfo() {
		this.serverId = AppUtil.getServerId();
		this.instanceId = AppUtil.getInstanceId();
		this.softwareVersion = AppUtil.getSoftwareVersion();
		this.hostName = AppUtil.getHostName();
	}
	
	public AppInfo(String serverId, String instanceId, String softwareVersion, String hostName) {
		this.serverId = serverId;
		this.instanceId = instanceId;
		this.softwareVersion = softwareVersion;
		this.hostName = hostName;
		// hostName is not passed on; AppUtil.getHostName does a fresh lookup on every call.
		AppUtil.update(serverId, instanceId, softwareVersion);
	}

	public String getServerId() {
		return this.serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getInstanceId() {
		return this.instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getSoftwareVersion() {
		return this.softwareVersion;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public String getHostName() {
		return this.hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public AppState getState() {
		return state;
	}

	public void setState(AppState state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return new StringBuilder("AppInfo {")
				.append(" serverId:").append(this.serverId)
				.append(" instanceId:").append(this.instanceId)
				.append(" softwareVersion:").append(this.softwareVersion)
				.append(" hostName:").append(this.hostName)
				.append(" state:").append(this.state)
				.append("}")
				.toString();
	}
}
