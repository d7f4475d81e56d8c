package com.syratec.svc.sat.data;

import java.util.List;

/**
 * The domains (orgs) served by one farm; domain ids are kept as strings.
 */
public class FarmDomains {

	public String farmId;
	public List<String> domainIds;

	public FarmDomains() {
		super();
	}

	public void setDomainIds(List<String> domainIds) {
		this.domainIds = domainIds;
	}
}
