package com.syratec.core.security.service.auth.data;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Routing metadata of an org: the farm serving it, the route keys of its API, UI and stream
 * clusters (sent to the client as cookies), and its active data center.
 */
@XmlRootElement
public class Metadata implements Serializable {

	private static final long serialVersionUID = 1001L;
	private Long farmId;
	private String apiRouteKey;
	private String uiRouteKey;
	private String streamRouteKey;
	private DataCenterInfo activeDataCenter;

	public Long getFarmId() {
		return farmId;
	}

	public void setFarmId(final Long farmId) {
		this.farmId = farmId;
	}

	public String getAPIRouteKey() {
		return apiRouteKey;
	}

	public void setAPIRouteKey(final String apiRouteKey) {
		this.apiRouteKey = apiRouteKey;
	}

	public String getUIRouteKey() {
		return uiRouteKey;
	}

	public void setUIRouteKey(final String uiRouteKey) {
		this.uiRouteKey = uiRouteKey;
	}

	public String getStreamRouteKey() {
		return streamRouteKey;
	}

	public void setStreamRouteKey(final String streamRouteKey) {
		this.streamRouteKey = streamRouteKey;
	}

	public DataCenterInfo getActiveDataCenter() {
		return activeDataCenter;
	}

	public void setActiveDataCenter(final DataCenterInfo activeDataCenter) {
		this.activeDataCenter = activeDataCenter;
	}

	/**
	 * Token.equals compares its metadata, so two loads of the same org's metadata are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Metadata that = (Metadata) o;
		return Objects.equals(farmId, that.farmId) &&
				Objects.equals(apiRouteKey, that.apiRouteKey) &&
				Objects.equals(uiRouteKey, that.uiRouteKey) &&
				Objects.equals(streamRouteKey, that.streamRouteKey);
	}

	@Override
	public int hashCode() {
		return Objects.hash(farmId, apiRouteKey, uiRouteKey, streamRouteKey);
	}

	@Override
	public String toString() {
		return "Metadata{farmId=" + farmId + ", apiRouteKey=" + apiRouteKey + ", uiRouteKey=" + uiRouteKey
				+ ", streamRouteKey=" + streamRouteKey + ", activeDataCenter=" + activeDataCenter + '}';
	}
}
