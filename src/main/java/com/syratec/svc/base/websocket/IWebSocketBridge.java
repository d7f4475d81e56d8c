package com.syratec.svc.base.websocket;

import com.syratec.svc.base.context.EventContext;

public interface IWebSocketBridge {

   /**
    * Publishes the event locally for the given role
    */
   public void publishLocal(EventContext context, Object event);

   /**
    * Publishes the event for the given role
    */
   public void publish(String userRole, EventContext context, Object event);

   /**
    * Takes no role argument, unlike publish. Callers carry the role inside the context.
    */
   void publishStat(EventContext context, Object event);

   public void publishLocal(EventContext context, Object event, String userRole);
}
