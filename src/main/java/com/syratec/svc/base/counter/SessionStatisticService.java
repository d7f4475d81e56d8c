/*
 * Counts session restarts and websocket reconnects per holder and logs and resets them at a fixed
 * interval. The event methods update the counters in a concurrent map, and a single scheduled task
 * started after injection dumps them. The dump interval is at least 5 seconds.
 */
package com.syratec.svc.base.counter;

import com.syratec.core.async.IAsyncMonitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionStatisticService {
    private static final Logger logger = LogManager.getLogger(SessionStatisticService.class.getName());

    private static final Long MIN_TIMEOUT_IN_SEC = 5L;

    private final long timeoutMS;
    private final Map<String, CounterInfo> counters = new ConcurrentHashMap<>();
    //injected beans
    @Resource
    private IAsyncMonitor asyncMonitor;

    protected ScheduledExecutorService dumpLogScheduler;

    public SessionStatisticService(long timeoutInSec) {
        // Short intervals are raised to the minimum: 2 gives 5000 ms, and 30 gives 30000 ms.
        this.timeoutMS = TimeUnit.SECONDS.toMillis(Math.max(MIN_TIMEOUT_IN_SEC, timeoutInSec));
    }

    /**
     * The first dump runs one full interval after startup, and later dumps follow at that same
     * rate.
     */
    @PostConstruct
    private void init() {
        dumpLogScheduler = asyncMonitor.createScheduledExecutorService(1, "session-stat-dump");
        dumpLogScheduler.scheduleAtFixedRate(() -> {
            // Catching here keeps the schedule going, since a periodic task that throws gets no
            // later runs.
            try {
                dumpAndReset();
            } catch (Exception ex) {
                logger.catching(ex);
            }
        }, timeoutMS, timeoutMS, TimeUnit.MILLISECONDS);
    }

    public void onSessionRestart(String counterHolder) {
        // Null or empty holders are ignored, so they never create an entry.
        if (StringUtils.isEmpty(counterHolder)) {
            return;
        }
        // Creates the entry on its first use and increments it atomically; entries are never
        // removed, so idle holders stay in the map.
        counters.compute(counterHolder, (info, prev) -> {
            if (prev == null) {
                prev = new CounterInfo();
            }
            prev.onSessionRestart();
            return prev;
        });
    }

    public void onWsReconnect(String counterHolder) {
        if (StringUtils.isEmpty(counterHolder)) {
            return;
        }
        counters.compute(counterHolder, (info, prev) -> {
            if (prev == null) {
                prev = new CounterInfo();
            }
            prev.onWsReconnect();
            return prev;
        });

    }

    private void dumpAndReset(){
        counters.forEach((holderName, info) -> info.dumpAndReset(holderName));
    }

    private static class CounterInfo {
        private final AtomicLong sessionRestartCnt = new AtomicLong();
        private final AtomicLong wsReconnectCnt = new AtomicLong();

        public void onSessionRestart() {
            sessionRestartCnt.incrementAndGet();
        }

        public void onWsReconnect() {
            wsReconnectCnt.incrementAndGet();
        }

        public void dumpAndReset(String holderName) {
            // Each count is read and zeroed atomically, so events arriving during the dump count
            // toward the next interval.
            final long sessionCnt = sessionRestartCnt.getAndSet(0L);
            final long wsCnt = wsReconnectCnt.getAndSet(0L);
            // Both counts nonzero give one combined line, one nonzero count gives a line for that
            // count alone, and both zero log nothing.
            if (sessionCnt != 0L && wsCnt != 0L) {
                logger.info("session metrics {}: Session restart count: {}, Websocket reconnects count: {}",
                            holderName,
                            sessionCnt,
                            wsCnt);
            } else if (sessionCnt != 0L) {
                logger.info("session metrics {}: Session restart count: {}", holderName, sessionCnt);
            } else if (wsCnt != 0L) {
                logger.info("session metrics {}: Websocket reconnects count: {}", holderName, wsCnt);
            }
        }
    }
}
