/*
 * Checks mutual exclusion and interruption for locks from the synchronizeManager bean.
 * assertOneAtATime starts two threads that run the same 300 ms body through a lock-taking function
 * and tracks how many are inside at once. It requires both threads to finish and the peak to be
 * one. It is applied to an org-level local lock, a distributed org lock and a @Synchronize method.
 * The last test requires that a thread interrupted while waiting for a held lock skips its action
 * and runs the interrupt action instead.
 */
package com.syratec.svc.locks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syratec.core.app.OrgContext;
import com.syratec.core.throttle.concurrency.ConcurrencyLevel;
import com.syratec.core.throttle.concurrency.Synchronize;
import com.syratec.core.throttle.concurrency.SynchronizeManager;
import com.syratec.foundation.lock.IF9Lock;
import com.syratec.foundation.lock.local.LocalLockType;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Named locks from synchronizeManager (locks-context.xml, embedded Hazelcast for the
 * distributed ones) let only one of two threads work under LockHelper, or in a @Synchronize
 * method, at a time.
 */
public class LockHelperTest {

    public static class SynchronizedWork {
        /**
         * Both callers set org 42 before calling, so at ORG level they must share the one lock
         * named work. distributed = false asks for a local lock.
         */
        @Synchronize(level = ConcurrencyLevel.ORG, distributed = false, value = "work")
        public void run(Runnable body) {
            body.run();
        }
    }

    private static ClassPathXmlApplicationContext context;
    private static SynchronizeManager manager;
    private static SynchronizedWork synchronizedWork;

    @BeforeClass
    public static void start() {
        context = new ClassPathXmlApplicationContext("spring/locks-test-context.xml");
        manager = context.getBean("synchronizeManager", SynchronizeManager.class);
        // Taken from the context rather than constructed, so @Synchronize is handled by whatever
        // the context applies to the bean.
        synchronizedWork = context.getBean("synchronizedWork", SynchronizedWork.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void twoThreadsRunOneAtATimeUnderLocalAndDistributedLocks() throws Exception {
        // Both threads ask for a lock with the same org 42 and name calls, and the test requires
        // the two to exclude each other.
        assertOneAtATime(body -> LockHelper.doUnderLock(
                manager.getLocalLock(ConcurrencyLevel.ORG, null, "42", "calls", LocalLockType.GENERIC), body));
        assertOneAtATime(body -> LockHelper.doUnderLock(manager.getDistributedOrgLock("42", "calls"), body));
    }

    @Test
    public void twoThreadsOfOneOrgRunASynchronizeMethodOneAtATime() throws Exception {
        assertOneAtATime(body -> {
            // Set on each worker thread itself, not on the test thread, before the call.
            OrgContext.setContext(42L);
            synchronizedWork.run(body);
        });
    }

    /**
     * Each thread takes the lock itself, as callers do; the work of both must never overlap.
     */
    private static void assertOneAtATime(Consumer<Runnable> underLock) throws Exception {
        AtomicInteger inside = new AtomicInteger();
        AtomicInteger maxInside = new AtomicInteger();
        AtomicInteger done = new AtomicInteger();
        Runnable work = () -> underLock.accept(() -> {
            // Raises the in-count and keeps the largest value seen. With exclusion it peaks at 1;
            // with overlap it reaches 2.
            maxInside.accumulateAndGet(inside.incrementAndGet(), Math::max);
            // The 300 ms sleep keeps the first thread inside long enough that an unlocked second
            // thread would overlap it.
            sleep(300);
            inside.decrementAndGet();
            done.incrementAndGet();
        });
        Thread first = new Thread(work);
        Thread second = new Thread(work);
        first.start();
        second.start();
        // Bounded joins of 10 s each. A thread stuck on the lock leaves done below 2 and fails the
        // first assertion instead of hanging the run.
        first.join(10000);
        second.join(10000);
        assertEquals(2, done.get());
        assertEquals(1, maxInside.get());
    }

    @Test
    public void interruptWhileWaitingSkipsTheActionAndRunsTheInterruptAction() throws Exception {
        // A user-level local lock for user u1 and name ws. The waiter below asks for the same
        // user, name and type, so it contends with this one.
        IF9Lock held = manager.getUserLocalLock("u1", "ws", LocalLockType.REGISTER_WEBSOCKET_SESSION);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch locked = new CountDownLatch(1);
        Thread holder = new Thread(() -> LockHelper.doUnderLock(held, () -> {
            locked.countDown();
            await(release);
        }));
        holder.start();
        // Waits until the holder is inside, so the waiter is sure to find the lock taken.
        locked.await();

        AtomicBoolean actionRan = new AtomicBoolean();
        AtomicBoolean interruptRan = new AtomicBoolean();
        Thread waiter = new Thread(() -> LockHelper.doUnderLock(
                manager.getUserLocalLock("u1", "ws", LocalLockType.REGISTER_WEBSOCKET_SESSION),
                () -> actionRan.set(true), false, () -> interruptRan.set(true)));
        waiter.start();
        // Gives the waiter 200 ms to start blocking on the lock before it is interrupted.
        Thread.sleep(200);
        waiter.interrupt();
        waiter.join(5000);
        // Released only after the waiter has ended, so the waiter could never have held the lock.
        // actionRan staying false then shows the action was skipped.
        release.countDown();
        holder.join(5000);

        assertFalse(actionRan.get());
        assertTrue(interruptRan.get());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by catching the exception, so the thread's later
            // code can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
