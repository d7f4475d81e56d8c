package com.syratec.svc.base.websocket;

/**
 * Holds available Web Socket Events
 */
public final class WebSocketEvents {
    /**
     * Ids of connection lifecycle events, compared as strings.
     */
    public static final String SUCCESSFUL_CONNECTION = "1010";
    public static final String DUPLICATE_CLOSE_EVENT = "1020";
    public static final String LOGOUT_CLOSE_EVENT = "1021";

    private WebSocketEvents() {
        // hide constructor
    }
}
