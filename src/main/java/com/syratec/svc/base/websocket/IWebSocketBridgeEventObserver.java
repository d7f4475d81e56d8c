/*
 * Callback for sent events that reports which event ids it watches and whether it runs
 * asynchronously.
 */
package com.syratec.svc.base.websocket;

import com.syratec.svc.base.context.EventContext;

import java.util.Set;

public interface IWebSocketBridgeEventObserver {

   void onEventSent(EventContext context, Object event);

   Set<String> getObservedEventIds();

   boolean async();
}
