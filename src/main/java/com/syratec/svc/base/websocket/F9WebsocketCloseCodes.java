/*
 * Defines custom WebSocket close codes 3000 to 3002, each returned by getCode so it can be used in
 * a CloseReason.
 */
package com.syratec.svc.base.websocket;

import javax.websocket.CloseReason;

public enum F9WebsocketCloseCodes implements CloseReason.CloseCode{
   DUPLICATE_CONNECTION(3000), TOO_MANY_CONNECTIONS(3001), USER_LOGOUT(3002);

   public final int code;

   F9WebsocketCloseCodes(int code){
      this.code = code;
   }

   @Override
   public int getCode() {
      return code;
   }
}
