/*
 * Serves ping in-process by returning the result of checkSession on the WebSocketSessionManager
 * instance for orgId, given url, username, wsKey and true. exchangeName is only logged here.
 */
package com.syratec.svc.base.websocket.impl;

import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.websocket.WebSocketSessionManager;
import com.syratec.svc.base.websocket.interfaces.IWebsocketCommandService;

public class WebsocketCommandServiceImpl implements IWebsocketCommandService {

    private final static ILogger LOG = Log4jLogger.build(WebsocketCommandServiceImpl.class);
    
    public WebsocketCommandServiceImpl() {
    }
    
    @Override
    public boolean ping(String url, String username, String wsKey, long orgId, String exchangeName) {
        // The log prints orgId before wsKey, which is the reverse of the parameter order.
        LOG.info("WebsocketCommandServiceImpl.ping {} {} {} {} {}",url,username,orgId,wsKey,exchangeName);
        WebSocketSessionManager manager = WebSocketSessionManager.getInstance(orgId);
        return manager.checkSession(url, username, wsKey, true);
    }    
}
