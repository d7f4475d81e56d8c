package com.syratec.core.security.service.auth.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A data center of an org, with the API clusters a login can be forwarded to.
 */
public class DataCenterInfo implements Serializable {

	private static final long serialVersionUID = 1001L;
	private List<ClusterInfo> apiUrls = new ArrayList<>();

	public List<ClusterInfo> getApiUrls() {
		return apiUrls;
	}

	@Override
	public String toString() {
		return "DataCenterInfo{apiUrls=" + apiUrls + '}';
	}
}
