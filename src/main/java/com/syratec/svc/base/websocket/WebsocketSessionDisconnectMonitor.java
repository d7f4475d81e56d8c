package com.syratec.svc.base.websocket;

/**
 * Bean "webSocketDisconnectMonitor" that the pinger holds next to the management service it closes
 * dead sessions through; the pinger calls nothing on it.
 */
public class WebsocketSessionDisconnectMonitor {
}
