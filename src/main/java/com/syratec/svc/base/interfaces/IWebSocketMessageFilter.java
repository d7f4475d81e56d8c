package com.syratec.svc.base.interfaces;

import com.syratec.svc.base.websocket.WebSocketMessage;
import com.syratec.svc.base.websocket.WebSocketSession;

import java.util.Set;

/**
 * websocket message filter interface.
 *
 */
public interface IWebSocketMessageFilter {
	/**
	 * filters outbound and inbound messages
	 * 
	 * @param outbound
	 * @param session
	 * @param message
	 * @return
	 */
	boolean filterMessage(boolean outbound, WebSocketSession session,WebSocketMessage message);

	/**
	 * returns the websocket paths the filter applies to
	 * 
	 * @return
	 */
	Set<String> wsPath();
}
