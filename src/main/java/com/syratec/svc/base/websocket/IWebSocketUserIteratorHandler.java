/*
 * Callback invoked per user id with that user's session map.
 */
package com.syratec.svc.base.websocket;

public interface IWebSocketUserIteratorHandler {

   void handleUser(String userId, WebSocketSessionMap sessions);
}
