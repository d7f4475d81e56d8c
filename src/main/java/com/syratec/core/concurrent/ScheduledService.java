/*
 * Runs one-shot delayed tasks on a five-thread scheduler that init obtains from IAsyncMonitor, so
 * init must run before anything is scheduled. Each run gets a ScheduledFutureAction whose random
 * UUID keys its ScheduledFuture in a concurrent map. The task wrapper removes that entry when the
 * run finishes, and cancel removes it early. schedule carries the caller's session onto the worker
 * thread; scheduleWithoutSession runs the plain Runnable.
 */
package com.syratec.core.concurrent;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.async.IAsyncMonitor;
import com.syratec.core.excp.F9RuntimeException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScheduledService {

    private static final Logger LOG = LogManager.getLogger(ScheduledService.class);

    private static final int THREAD_COUNT = 5;
    @Resource
    private IAsyncMonitor asyncMonitor;
    private Map<String, ScheduledFuture<?>> futures;
    private ScheduledExecutorService scheduler;

    public ScheduledService() {
        futures = new ConcurrentHashMap<>();
    }

    @PostConstruct
    public void init() {
        scheduler = asyncMonitor.createScheduledExecutorService(THREAD_COUNT, "scheduler");
    }

    /**
     * Exceptions from the runnable are not caught here, so they end up in the executor's future,
     * but the finally still removes the map entry.
     */
    public ScheduledFutureAction scheduleWithoutSession(final Runnable runnable, long timeToExpireMillis) {
        final ScheduledFutureAction action = new ScheduledFutureAction();
        return scheduleImpl(action, new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    removeFuture(action);
                }
            }
        }, timeToExpireMillis);
    }

    /**
     * Locking the action pairs with the block in scheduleImpl. A task that finishes before its
     * future is stored waits here, then removes the entry, instead of removing nothing and leaving
     * it behind.
     */
    private void removeFuture(ScheduledFutureAction action) {
        synchronized (action) {
            futures.remove(action.getFutureId());
        }
    }

    public ScheduledFutureAction schedule(final ScheduledTask runnable, long timeToExpireMillis) {
        // Captured on the calling thread at scheduling time, because the worker thread has no
        // session of its own.
        final Session session = SessionHolder.getSession();
        final ScheduledFutureAction action = new ScheduledFutureAction();
        scheduleImpl(action, new Runnable() {
            @Override
            public void run() {
                try {
                    if (session != null) {
                        SessionHolder.setSession(session);
                        runnable.run();
                    } else {
                        // Without a captured session the task is not run; onError receives error
                        // code 10000 instead.
                        runnable.onError(new F9RuntimeException(10000L,
                                "Session Not Available for Executing the Scheduled Task"));
                    }
                } catch (Exception e) {
                    LOG.error("ScheduledTask failed", e);
                } finally {
                    removeFuture(action);
                    // Cleared in every case so a pooled scheduler thread does not carry this
                    // session into its next task.
                    SessionHolder.clearContext();
                }
            }
        }, timeToExpireMillis);
        return action;
    }

    /**
     * If the run already finished, the map entry is gone and only the flag is set. Otherwise the
     * future is cancelled with interruption allowed.
     */
    public void cancel(ScheduledFutureAction action) {
        ScheduledFuture<?> future = futures.remove(action.getFutureId());
        if (future != null) {
            future.cancel(true);
        }
        action.cancel();
    }

    private ScheduledFutureAction scheduleImpl(ScheduledFutureAction action, Runnable runnable,
                                               long timeToExpireMillis) {

        String uniqueID = UUID.randomUUID().toString();
        // The id is set before submission so the wrapper's removeFuture can find the key.
        action.setFutureId(uniqueID);
        synchronized (action) {
            // Submitting inside the lock keeps a zero-delay task from finishing before its future
            // is put into the map.
            ScheduledFuture<?> future = scheduler.schedule(runnable, timeToExpireMillis, TimeUnit.MILLISECONDS);
            long currentTime = System.currentTimeMillis();
            action.setStartTime(currentTime);
            // For example, with a delay of 5000 ms stamped at time T, the expiry is T + 5000. The
            // stamp is taken just after submission.
            action.setExpiryTime(currentTime + timeToExpireMillis);
            futures.put(uniqueID, future);
        }
        return action;
    }

}
