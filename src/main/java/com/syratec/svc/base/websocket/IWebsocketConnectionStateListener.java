package com.syratec.svc.base.websocket;

import com.syratec.core.security.data.UserPrincipal;

/**
 * Hooks into the open, error and close stages of a connection. The notes below fix each stage
 * relative to user-map and session-manager updates.
 */
public interface IWebsocketConnectionStateListener {

   /**
    * Values for getWSConnectionStateListenerPriority: 0 for optional, 1 for mandatory.
    */
   int PRIORITY_OPTIONAL = 0;
   int PRIORITY_MANDATORY = 1;

   /*
    * processed after session opens and user is added to the users map.
    */
   void onOpen(String userId, String wsKey);
   /**
    * Processed before user removed from the users Map because error occurred. This is happening after even we
    * successfully logout a user so session can be already closed and user logout follows even after this listener is
    * called.
    */
   void onError(Throwable error, String userId);
   /**
    * Processed during final session close stage. So user's series of connections should be decremented, session closed,
    * and removed from session manager, but not from the user manager yet.
    * 
    * @param userId webSocket user id
    * @param userPrincipal logged in user
    * @param wsKey WebSocket key
    */
   void onClose(String userId, UserPrincipal userPrincipal, String wsKey);

   /**
    * @return priority for this listener
    */
   int getWSConnectionStateListenerPriority();

   String getName();

   boolean isAvailable();
}
