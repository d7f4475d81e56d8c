package com.syratec.core.domainstate;

import com.syratec.core.security.service.auth.data.TrustedIPRange;

import java.util.List;

/**
 * Holds the active trusted IP ranges of an organization.
 */
public class OrgTrustedIP {
	
	private List<TrustedIPRange> activeTrustedIPRange;
	
	public OrgTrustedIP() {
	}
	
	public OrgTrustedIP(List<TrustedIPRange> activeTrustedIPRange) {
		// The list is kept by reference. With the no-argument constructor it stays null until set.
		this.activeTrustedIPRange = activeTrustedIPRange;
	}
	
	/**Get all active trustedIPRange
	 * */
	public List<TrustedIPRange> getActiveTrustedIPRange() {
		return activeTrustedIPRange;
	}
	
	/**Set all active trustedIPRange
	 * */
	public void setActiveTrustedIPRange(List<TrustedIPRange> activeTrustedIPRange) {
		this.activeTrustedIPRange = activeTrustedIPRange;
	}
}
