/*
 * Holds one core host's id and name together with the id and name of its data center, as a mutable
 * bean filled either by the four-argument constructor or by setters after the empty one.
 * hasValidData tells whether both ids are set, and toString gives a one-line text form.
 */
package com.syratec.svc.sat.data;

public class CoreHostInfo {

	private Long coreHostId;
	private String coreHostName;
	private Long dataCenterId;
	private String dataCenterName;
	
	public CoreHostInfo() {
		super();
	}

	public CoreHostInfo(Long coreHostId, String coreHostName, Long dataCenterId,
			String dataCenterName) {
		super();
		this.coreHostId = coreHostId;
		this.coreHostName = coreHostName;
		this.dataCenterId = dataCenterId;
		this.dataCenterName = dataCenterName;
	}

	public Long getCoreHostId() {
		return coreHostId;
	}

	public void setCoreHostId(Long coreHostId) {
		this.coreHostId = coreHostId;
	}

	public String getCoreHostName() {
		return coreHostName;
	}

	public void setCoreHostName(String coreHostName) {
		this.coreHostName = coreHostName;
	}

	public Long getDataCenterId() {
		return dataCenterId;
	}

	public void setDataCenterId(Long dataCenterId) {
		this.dataCenterId = dataCenterId;
	}

	public String getDataCenterName() {
		return dataCenterName;
	}

	public void setDataCenterName(String dataCenterName) {
		this.dataCenterName = dataCenterName;
	}

	/**
	 * Only the two ids are checked: a host with ids 3 and 7 but null names is valid, while one
	 * with a name and a null data center id is not.
	 */
	public boolean hasValidData() {
		if (coreHostId == null || dataCenterId == null)
			return false;
		return true ;
	}
	/**
	 * Each null field is printed as null, e.g. CoreHostInfo [coreHostId:3 coreHostName:null
	 * dataCenterId:7 dataCenterName:null].
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CoreHostInfo ");
		builder.append("[");
		builder.append("coreHostId:").append(coreHostId);
		builder.append(" coreHostName:").append(coreHostName);
		builder.append(" dataCenterId:").append(dataCenterId);
		builder.append(" dataCenterName:").append(dataCenterName);
		builder.append("]");
		return builder.toString();
	}


}
