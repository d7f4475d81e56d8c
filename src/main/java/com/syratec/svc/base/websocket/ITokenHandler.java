/*
 * Callback contract that receives a single token string to handle.
 */
package com.syratec.svc.base.websocket;

public interface ITokenHandler {
   void handleToken(String token);
}
