/*
 * Counts messages per name and logs rates and averages about every 15 seconds. incomingReq raises
 * an in-flight count, and outgoingReq lowers it and adds time and size. The dump runs only inside
 * an outgoingReq call, so with no outgoing traffic nothing is logged.
 */
package com.syratec.svc.base.counter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RmqMessagesStatisticService {
    private static final Logger logger = LogManager.getLogger(RmqMessagesStatisticService.class.getName());

    private static final Long DEFAULT_TIMEOUT_IN_SECONDS = 15L;
    /**
     * 15 seconds becomes 15000 ms, the length of the dump window.
     */
    private static final Long DEFAULT_TIMEOUT =
                    TimeUnit.SECONDS.toMillis(RmqMessagesStatisticService.DEFAULT_TIMEOUT_IN_SECONDS);

    /**
     * Marks the start of the current window and is read without the lock, so it is volatile.
     */
    private volatile long start;

    private Map<String, CounterInfo> counters = new ConcurrentHashMap<>();
    private Lock lock = new ReentrantLock();

    public RmqMessagesStatisticService() {
        this.start = System.currentTimeMillis();
    }

    public void incomingReq(String name) {
        // compute runs the update atomically for the key and creates the entry on its first use;
        // entries are never removed.
        counters.compute(name, (info, prev) -> {
            if (prev == null) {
                prev = new CounterInfo();
            }
            prev.incomingReq();
            return prev;
        });
    }

    public void outgoingReq(String name, long time, long size) {
        counters.compute(name, (info, prev) -> {
            if (prev == null) {
                prev = new CounterInfo();
            }
            prev.outgoingReq(time, size);
            return prev;
        });

        boolean dump = false;
        final long current = System.currentTimeMillis();
        // Checked again under the lock so only one thread starts the new window and dumps; other
        // threads that see the old start skip the dump.
        if (start + DEFAULT_TIMEOUT < current) {
            lock.lock();
            try {
                if (start + DEFAULT_TIMEOUT < current) {
                    start = current;
                    dump = true;
                }
            } finally {
                lock.unlock();
            }
        }

        if (dump) {
            // Runs outside the lock, so counts added while the dump runs may fall into either
            // window.
            counters.forEach((counterName, info) -> info.dumpAndReset(counterName));
        }
    }

    /**
     * Each counter is atomic so concurrent updates need no lock; the counters are not read
     * together as one snapshot.
     */
    private static class CounterInfo {
        private AtomicLong inProcessReq = new AtomicLong();
        private AtomicLong numReq = new AtomicLong();
        private AtomicLong time = new AtomicLong();
        private AtomicLong size = new AtomicLong();

        public CounterInfo() {

        }

        public void outgoingReq(long time, long size) {
            inProcessReq.decrementAndGet();
            this.time.addAndGet(time);
            this.size.addAndGet(size);
            numReq.incrementAndGet();
        }

        public void incomingReq() {
            inProcessReq.incrementAndGet();
        }

        public void dumpAndReset(String name) {
            final long tempInProcessReq = inProcessReq.get();
            // The in-flight count is read but not reset, because it stays valid across windows;
            // the totals are reset.
            final long tempNumReq = numReq.getAndSet(0L);
            final long tempTime = time.getAndSet(0L);
            final long tempSize = size.getAndSet(0L);
            if (tempNumReq != 0L) {
                logger.info("counters for {}: messageRate {} msg/s, messagesInQueue {}, averageMessageSize {} bytes/msg, averageMsgExecutionTime {} ms/msg",
                            name,
                            tempNumReq / DEFAULT_TIMEOUT_IN_SECONDS,
                            tempInProcessReq,
                            (tempSize / tempNumReq),
                            (tempTime / tempNumReq));
            } else {
                logger.info("there are no requests for {}", name);
            }
        }
    }
}
