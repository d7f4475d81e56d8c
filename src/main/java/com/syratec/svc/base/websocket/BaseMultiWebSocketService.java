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
import javax.websocket.server.PathParam;

/**
 * Endpoint base whose path carries a ws_key segment. Each callback only logs and hands off to the
 * shared WebSocketMgmtService with this endpoint's url and role.
 */
public abstract class BaseMultiWebSocketService {

   private static final ILogger LOG = Log4jLogger.build(BaseMultiWebSocketService.class);

   private final UserRole userRole;
   private final String url;

   /**
    * Save the user role and url of the WebSocket service.
    */
   protected BaseMultiWebSocketService(UserRole userRole, String url) {
      this.userRole = userRole;
      this.url = url;
   }

   /**
    * Process web-socket onOpen method.
    *
    * @param wsKey WebSocket key
    * @param session WebSocket session
    * @param config WebSocket endpoint configuration
    */
   @OnOpen
   public void onOpen(@PathParam("ws_key") String wsKey, Session session, EndpointConfig config) {
      LOG.info("onOpen(wsKey='<>', session='<>', config='<>')", wsKey, session, config);

      // The path key is passed on here; the keyless base passes null instead.
      WebSocketMgmtService.getService().processOnOpen(wsKey, session, config, url, userRole);
   }

   /**
    * Process web-socket onClose method.
    *
    * @param wsKey WebSocket key
    * @param session WebSocket session
    * @param closeReason reason for the WebSocket closure
    */
   @OnClose
   public void onClose(@PathParam("ws_key") String wsKey, Session session, CloseReason closeReason) {
      LOG.info("onClose(wsKey='<>', session='[]', closeReason='<>')", wsKey, session, closeReason);

      // wsKey is only logged. Close handling receives the session, url and role, but not the key.
      WebSocketMgmtService.getService().processOnClose(session, closeReason, url, userRole);
   }

   /**
    * Process web-socket onError method.
    *
    * @param t - error occurred on the socket session
    */
   @OnError
   public void onError(Throwable t) {
      LOG.info("onError(t='<>')", t);

      // Error handling gets only the throwable and url, with no session or role.
      WebSocketMgmtService.getService().processOnError(t, url);
   }

   /**
    * process the message
    */
   @OnMessage
   public void onMessage(String message, Session session) {
      LOG.info("onMessage(message='<>', session='<>')", message, session);

      WebSocketMgmtService.getService().processMessage(message, session);
   }
}
