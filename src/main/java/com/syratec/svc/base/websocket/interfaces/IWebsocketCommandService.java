/*
 * Declares ping, the single operation every implementation here shares.
 */
package com.syratec.svc.base.websocket.interfaces;

public interface IWebsocketCommandService {
    
    public boolean ping(String url, String username, String wsKey, long orgId, String exchangeName);
            
}
