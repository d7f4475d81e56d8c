/*
 * Mutable pairing of an id with an integer tenant-feature value; the constructor sets both, and
 * setters can replace them later.
 */
package com.syratec.core.security.data;

public class TenantFeatures {

	public TenantFeatures(long id, int tenantFeature) {
		this.id = id;
		this.tenantFeature = tenantFeature;
	}
	
	private long id;
	private int tenantFeature;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public int getTenantFeature() {
		return tenantFeature;
	}
	public void setTenantFeature(int tenantFeature) {
		this.tenantFeature = tenantFeature;
	}
	
	
}
