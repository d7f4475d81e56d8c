/*
 * Serializable holder of one org's cold transfer timeout, timeout action and agent-settings flag;
 * the org id is fixed by the constructor and the three settings stay null until set.
 */
package com.syratec.core.security.data;

import java.io.Serializable;

/**
 * Cold transfer settings of a domain, cached per org by DomainSettingsProvider.
 */
public class DomainColdTransferSettingsData implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long orgId;
	private Integer coldTransferTimeout;
	private Integer coldTransferActionOnTimeout;
	private Boolean coldTransferAgentCanSetSettings;

	/**
	 * orgId has no setter, so an instance stays tied to the org it was created for.
	 */
	public DomainColdTransferSettingsData(Long orgId) {
		this.orgId = orgId;
	}

	public void setColdTransferTimeout(Integer coldTransferTimeout) {
		this.coldTransferTimeout = coldTransferTimeout;
	}

	public void setColdTransferActionOnTimeout(Integer coldTransferActionOnTimeout) {
		this.coldTransferActionOnTimeout = coldTransferActionOnTimeout;
	}

	public void setColdTransferAgentCanSetSettings(Boolean coldTransferAgentCanSetSettings) {
		this.coldTransferAgentCanSetSettings = coldTransferAgentCanSetSettings;
	}

	@Override
	public String toString() {
		// Unset settings print as null; toString is the only reader of these fields in this class.
		return "DomainColdTransferSettingsData{orgId=" + orgId + ", coldTransferTimeout=" + coldTransferTimeout
				+ ", coldTransferActionOnTimeout=" + coldTransferActionOnTimeout
				+ ", coldTransferAgentCanSetSettings=" + coldTransferAgentCanSetSettings + '}';
	}
}
