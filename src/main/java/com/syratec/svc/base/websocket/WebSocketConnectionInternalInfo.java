package com.syratec.svc.base.websocket;

import java.io.Serializable;
import java.util.Objects;

/**
 * One websocket connection of a user as other nodes see it: the connection key, the exchange of
 * the node holding it, its url and token and the farm and data center of that node.
 */
public class WebSocketConnectionInternalInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String wsKey;
    private String exchangeName;
    private String url;
    private String token;
    private Long farmId;
    private Long dataCenterId;

    public String getWsKey() {
        return wsKey;
    }

    public void setWsKey(String wsKey) {
        this.wsKey = wsKey;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Long getFarmId() {
        return farmId;
    }

    public void setFarmId(Long farmId) {
        this.farmId = farmId;
    }

    public Long getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(Long dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    /**
     * All six fields take part, so an entry rebuilt from the same values finds the stored one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WebSocketConnectionInternalInfo that = (WebSocketConnectionInternalInfo) o;
        return Objects.equals(wsKey, that.wsKey) && Objects.equals(exchangeName, that.exchangeName)
                && Objects.equals(url, that.url) && Objects.equals(token, that.token)
                && Objects.equals(farmId, that.farmId) && Objects.equals(dataCenterId, that.dataCenterId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(wsKey, exchangeName, url, token, farmId, dataCenterId);
    }

    @Override
    public String toString() {
        return "WebSocketConnectionInternalInfo [wsKey=" + wsKey + ", exchangeName=" + exchangeName + ", url=" + url
                + ", farmId=" + farmId + ", dataCenterId=" + dataCenterId + "]";
    }
}
