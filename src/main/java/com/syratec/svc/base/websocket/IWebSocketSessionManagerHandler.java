/*
 * Callback invoked with an organization id and its session manager.
 */
package com.syratec.svc.base.websocket;

public interface IWebSocketSessionManagerHandler {

   void handlerSessionManager(long orgId, WebSocketSessionManager sessionManager);
}
