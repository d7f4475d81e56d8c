/*
 * Calls observers, registered by event id, each time a web socket event is sent. initialize must
 * run first: it builds the executor with coreThreads threads through the async monitor and files
 * every IWebSocketBridgeEventObserver bean from the Spring context under each id it observes, in a
 * sync or an async list. onEventSent runs the sync observers on the calling thread, then submits a
 * single task that runs the async ones in order. An exception from one observer is logged and the
 * rest still run.
 */
package com.syratec.svc.base.websocket;

import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.async.IAsyncMonitor;
import com.syratec.svc.base.context.EventContext;
import com.syratec.svc.base.interfaces.IBeanInitProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class make possible to notify someone about event for every web socket event sent by {@link IWebSocketBridge}
 * If any of the observer will need some time for processing event event then it will use
 * {@link IWebSocketBridgeEventObserver#async()}, such observers it be called in separate thread from thread
 * pool of this class.
 *
 */
public class WebSocketEventObserverManager implements IBeanInitProcessor {
    /** Logger */
    private static final Logger LOG = LogManager.getLogger(WebSocketEventObserverManager.class);

    @Resource
    private IAsyncMonitor asyncMonitor;

    /**
     * Plain ArrayLists; they are only written during initialize, through addObserver, and are only
     * read after that.
     */
    private static class Observers {
        ArrayList<IWebSocketBridgeEventObserver> sync = new ArrayList<>();
        ArrayList<IWebSocketBridgeEventObserver> async = new ArrayList<>();
    }

    private final ConcurrentHashMap<String, Observers> observersMap = new ConcurrentHashMap<>();
    /**
     * Read only in initialize, so setCoreThreads has no effect once the executor exists.
     */
    private int coreThreads = 8;
    private ExecutorService eventSentTaskExecutor;

    @Override
    public void initialize() {
        eventSentTaskExecutor = asyncMonitor.createExecutorService(getCoreThreads(), "ws-publish");

        Collection<IWebSocketBridgeEventObserver> beans =
                SpringApplicationContext.getBeansOfType(IWebSocketBridgeEventObserver.class);
        for (IWebSocketBridgeEventObserver observer : beans) {
            // An observer that lists the same id twice is added twice and is called twice for each
            // such event.
            observer.getObservedEventIds().forEach(id -> addObserver(id, observer));
        }
    }

    private void addObserver(String id, IWebSocketBridgeEventObserver observer) {
        Observers observers = observersMap.computeIfAbsent(id, sid -> new Observers());
        (observer.async() ? observers.async : observers.sync).add(observer);
    }

    public void onEventSent(EventContext context, Object eventData) {
        // A null context, or an event id nobody observes, does nothing.
        Observers observers = context == null ? null : observersMap.get(context.getEventId());
        if (observers != null) {
            observe(observers.sync, context, eventData);
            if (!observers.async.isEmpty()) {
                try {
                    // One task runs the whole async list, so async observers run one after
                    // another. If the executor rejects the task, the rejection is logged and the
                    // async observers miss this event, while the sync ones have already run.
                    eventSentTaskExecutor.submit(() -> observe(observers.async, context, eventData));
                } catch (RejectedExecutionException re) {
                    LOG.catching(re);
                }
            }
        }
    }

    public int getCoreThreads() {
        return coreThreads;
    }

    public void setCoreThreads(int coreThreads) {
        this.coreThreads = coreThreads;
    }

    /**
     * Each call is wrapped in its own try, so one failing observer does not stop the ones after
     * it.
     */
    private static void observe(Collection<IWebSocketBridgeEventObserver> observers,
            EventContext context, Object eventData) {
        for (IWebSocketBridgeEventObserver observer : observers) {
            try {
                observer.onEventSent(context, eventData);
            } catch (Exception e) {
                LOG.catching(e);
            }
        }
    }
}
