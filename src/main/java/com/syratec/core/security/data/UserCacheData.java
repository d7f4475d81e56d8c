/*
 * Mutable holder for a single organization id, which stays 0 until set.
 */
package com.syratec.core.security.data;

public class UserCacheData {
	
	private long orgID;

	public long getOrgID() {
		return orgID;
	}

	public void setOrgID(long orgID) {
		this.orgID = orgID;
	}

}
