package com.syratec.svc.base.websocket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Connection list for a user. Each entry's exchange name is "websocketCommandServiceservicereq." +
 * host, e.g. host "h1" gives "websocketCommandServiceservicereq.h1". Hosts are matched as a suffix
 * of that name.
 */
public class WebSocketUserConnectionsInfo implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private List<WebSocketConnectionInternalInfo> info = new ArrayList<>();
    
    /**
     * Remote means the exchange name does not end with the local host name.
     */
    public List<WebSocketConnectionInternalInfo> getRemoteConnections(String url, String localHostname) {
        return info.stream().filter(conn -> !conn.getExchangeName().endsWith(localHostname))
                            .collect(Collectors.toList());
    }
    
    public WebSocketConnectionInternalInfo addConnection(String wsKey, String host, String url, String token, Long farmId, Long dataCenterId) {
        WebSocketConnectionInternalInfo conn = new WebSocketConnectionInternalInfo();
        conn.setWsKey(wsKey);
        conn.setExchangeName("websocketCommandService" + "servicereq" + "." + host);
        conn.setUrl(url);
        conn.setToken(token);
        conn.setFarmId(farmId);
        conn.setDataCenterId(dataCenterId);
        
        this.info.add(conn);
        return conn;
    }
    
    public boolean removeConnection (WebSocketConnectionInternalInfo conn) {
        return this.info.remove(conn);
    }

    public boolean removeConnections (String wsKey, String url, String host) {
        
        return this.info.removeIf(
                conn -> conn.getExchangeName().endsWith(host)
                        && conn.getWsKey().equals(wsKey)
                        && conn.getUrl().equals(url)
        );
    }
    
    /**
     * Removal relies on WebSocketConnectionInternalInfo.equals matching the entry built here from
     * the same fields.
     */
    public boolean removeConnection (String wsKey, String host, String url, String token, Long farmId, Long dataCenterId) {
        WebSocketConnectionInternalInfo conn = new WebSocketConnectionInternalInfo();
        conn.setWsKey(wsKey);
        conn.setExchangeName("websocketCommandService" + "servicereq" + "." + host);
        conn.setUrl(url);
        conn.setToken(token);
        conn.setFarmId(farmId);
        conn.setDataCenterId(dataCenterId);
        
        return this.info.remove(conn);
    }

    /**
     * Returns the live list; changes made through it change this object.
     */
    public List<WebSocketConnectionInternalInfo> getInfo() {
        return info;
    }
    
    /**
     * Check to see if a token has multiple web socket connections.
     * 
     * @param token - The token whose web socket connections should be checked.
     * @return true - If the token has more than one web socket connection.
     *         false - If the token does NOT have more than one web socket connection.
     */
    public boolean hasMultipleWebsocketConnections(String token) {
	    return computeWebSocketCount(token) > 1;
    }

    public boolean hasWebsocketConnection(String token) {
	    return computeWebSocketCount(token) > 0;
    }

	/**
	 * Compute the number of distinct web socket connection urls belonging to the token.
	 *
	 * @param token - The token whose web socket connection count will be computed.
	 * @return The number of web socket connections.
	 */
    private long computeWebSocketCount(String token) {
        long webSocketCounts = info.stream()
		        .filter(conn -> conn.getToken().equals(token))
		        .map(conn -> conn.getUrl())
		        .filter(url -> "/supsvcs/sws".equals(url) || url.equals("/appsvcs/ws"))
		        .distinct()
		        .count();
        return webSocketCounts;
    }

}
