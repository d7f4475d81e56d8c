/*
 * Mutable holder for an organization's customer database name, data source name, character
 * encoding and last-updated time, filled and read through plain getters and setters. The fields
 * are package-private, so code in the same package can also read or write them directly, bypassing
 * the setters.
 */
package com.syratec.core.security.data;

public class OrgCacheData {

	String custDBName;
	String custDSName;
	String charEncoding;
	long lastUpdatedTime;

	public String getCustDBName() {
		return custDBName;
	}

	public void setCustDBName(String custDBName) {
		this.custDBName = custDBName;
	}

	public String getCustDSName() {
		return custDSName;
	}

	public void setCustDSName(String custDSName) {
		this.custDSName = custDSName;
	}

	public long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public void setLastUpdatedTime(long lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	public String getCharEncoding() {
		return charEncoding;
	}

	public void setCharEncoding(String charEncoding) {
		this.charEncoding = charEncoding;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "OrgCacheData [custDBName=" + custDBName + ", custDSName="
				+ custDSName + ", charEncoding=" + charEncoding
				+ ", lastUpdatedTime=" + lastUpdatedTime + "]";
	}

}
