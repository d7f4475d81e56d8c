/*
 * Callback invoked per WebSocket session with its user id and URL.
 */
package com.syratec.svc.base.websocket;

public interface IWebSocketSessionIteratorHandler {

   void handleWebsocket(String userId, String url, WebSocketSession session);
}
