/*
 * Forwards each WebSocket lifecycle callback (open, close, error, message) to the shared
 * WebSocketMgmtService. Open and close pass the endpoint URL and user role fixed at construction,
 * and error passes only the URL. Each callback logs entry and exit at debug level around the
 * delegation.
 */
package com.syratec.svc.base.websocket;

import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.common.UserRole;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

public class BaseWebSocketService {

   private static final ILogger LOG = Log4jLogger.build(BaseWebSocketService.class);

   private final UserRole userRole;
   private final String url;

   /**
    * Subclasses supply the role and URL, and both go into every open and close call.
    */
   protected BaseWebSocketService(UserRole userRole, String url) {
      this.userRole = userRole;
      this.url = url;
   }

   @OnOpen
   public void onOpen(Session session, EndpointConfig config) {
      LOG.debug("onOpen(session='<>', config='<>')", session, config);

      // Passes null as the WebSocket key because this endpoint has no ws_key path parameter,
      // unlike BaseMultiWebSocketService.
      WebSocketMgmtService.getService().processOnOpen(null, session, config, url, userRole);

      LOG.debugExit("onOpen returns", null);
   }

   @OnClose
   public void onClose(Session session, CloseReason closeReason) {
      LOG.debug("onClose(session='<>', closeReason='<>')", session, closeReason);

      WebSocketMgmtService.getService().processOnClose(session, closeReason, url, userRole);

      LOG.debugExit("onClose returns", null);
   }

   @OnError
   public void onError(Throwable t) {
      LOG.debug("onError(t='<>')", t);

      WebSocketMgmtService.getService().processOnError(t, url);

      LOG.debugExit("onError returns", null);
   }

   /**
    * process the message.
    */
   @OnMessage
   public void onMessage(String message, Session session) {
      LOG.debug("onMessage(message='<>', session='<>')", message, session);

      WebSocketMgmtService.getService().processMessage(message, session);

      LOG.debugExit("onMessage returns", null);
   }
}
