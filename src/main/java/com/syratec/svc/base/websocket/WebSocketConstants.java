/*
 * Holds the configuration property key names for batching web socket events: which events are
 * batched, the batch duration in seconds, the minimum, maximum and queue sizes of the batching
 * thread pool, whether update and remove events are merged, and a maximum delay in milliseconds.
 * The private constructor keeps the class from being instantiated.
 */
package com.syratec.svc.base.websocket;

/**
 * WebSocket Constants
 */
public class WebSocketConstants {

    public static final String WEBSOCKET_BATCH_ENABLED_EVENTS = "fdm.ws.batch.enabled.events";
    public static final String WEBSOCKET_BATCH_DURATION_SECONDS = "fdm.ws.batch.duration.seconds";
    public static final String WEBSOCKET_BATCH_EVENTS_THREAD_POOL_MIN_SIZE = "fdm.ws.batch.events.threadpool.min.size";
    public static final String WEBSOCKET_BATCH_EVENTS_THREAD_POOL_MAX_SIZE = "fdm.ws.batch.events.threadpool.max.size";
    public static final String WEBSOCKET_BATCH_EVENTS_THREAD_POOL_QUEUE_SIZE =
            "fdm.ws.batch.events.threadpool.queue.size";
    public static final String WEBSOCKET_BATCH_EVENTS_MERGE_UPDATE_REMOVE =
            "fdm.ws.batch.events.merge.update.remove";
    public static final String WEBSOCKET_BATCH_EVENTS_MAX_DELAY_MS =
            "fdm.ws.batch.events.max.delay.ms";

    private WebSocketConstants() {
    }
}
