/*
 * Runtime exception with a fixed message saying the maximum number of WebSocket connections is
 * reached.
 */
package com.syratec.svc.base.websocket;

import com.syratec.core.excp.F9RuntimeException;

public class TooManyWebsocketConnectionsException extends F9RuntimeException {
   public TooManyWebsocketConnectionsException() {
      super("Max number of websocket connections is reached.");
   }
}
