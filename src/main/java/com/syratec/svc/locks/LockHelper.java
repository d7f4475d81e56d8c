package com.syratec.svc.locks;

import com.syratec.core.app.Clock;
import com.syratec.foundation.lock.IF9Lock;
import com.syratec.foundation.lock.LockUtils;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.Level;

/**
 * Lock helpers that log how long locking, the guarded work and unlocking each took, at a level
 * chosen by duration.
 */
public class LockHelper {

    private final static ILogger LOG = Log4jLogger.build(LockHelper.class);

    private final static Clock clock = Clock.systemClock();
    /**
     * Thresholds are in milliseconds: 200, 500 and 2000.
     */
    private final static long TRACE_THRESHOLD_EXECUTION_TIME = TimeUnit.MILLISECONDS.toMillis(200);
    private final static long DEBUG_THRESHOLD_EXECUTION_TIME = TimeUnit.MILLISECONDS.toMillis(500);
    private final static long INFO_THRESHOLD_EXECUTION_TIME = TimeUnit.SECONDS.toMillis(2);

    private LockHelper() {
    }

    /**
     * Resolve result of the supplier under the lock.
     * Any exceptions thrown from the supplier will propagate to the caller.
     *
     * @param lock lock to resolve under
     * @param action action to resolve under lock
     * @param <T> type of the returned result
     * @return resolved result
     */
    public static <T> T executeUnderLock(IF9Lock lock, Supplier<T> action) {

        // The Supplier has no checked exception, so E resolves to RuntimeException and callers
        // need no throws clause.
        return executeUnderLockWithCheckedException(lock, action::get);
    }

    /**
     * Perform some action under the lock,
     * Action perform only if lock acquired
     * Any exceptions from the lock or action propagate to the caller
     *
     * @param lock lock to acquire
     * @param action action to perform
     */
    public static void doUnderLock(IF9Lock lock, Runnable action) {

        doUnderLock(lock, action, true, null);
    }

    /**
     * Perform some action under the lock,
     * Action performed only if a lock acquired
     *
     * Any exceptions propagates from the action will be up-propagated.
     * Any exception propagates from the lock acquiring will be ignored or up-propagated
     * accordingly to `throwOnFailLock`
     *
     * @param lock lock to acquire
     * @param action action to perform
     * @param throwOnFailLock control execution flow and exception propagation from lock
     * @param interruptAction optional action in case of the thread interruption during locking
     */
    public static void doUnderLock(IF9Lock lock,
                                   Runnable action,
                                   boolean throwOnFailLock,
                                   Runnable interruptAction) {

        AtomicBoolean locked = new AtomicBoolean(false);

        // With throwOnFailLock, a failed lock throws out of lockOrThrow and the action never runs.
        if (throwOnFailLock) {
            lockOrThrow(lock);
            locked.set(true);
        }
        else {
            // Otherwise a false return from lock() or an interrupt leaves locked false, and the
            // method returns without running the action or unlocking.
            checkExecution(() -> {
                try {
                    locked.set(lock.lock());
                }
                catch (InterruptedException ie) {

                    LOG.catching(ie);
                    // Restores the interrupt flag that InterruptedException cleared, before the
                    // optional interruptAction runs.
                    Thread.currentThread().interrupt();
                    if (interruptAction != null) {
                        interruptAction.run();
                    }
                }
            }, (d) -> logForLock(d, lock));
        }

        if (!locked.get()) {
            return;
        }

        try {
            checkExecution(action::run, (d) -> logForProcess(d, lock));
        }
        finally {
            // Unlock runs only after a successful lock, even if the action throws.
            unlockWithCheckingTime(lock);
        }
    }

    /**
     * Resolve result of the supplier under the lock.
     * Any exceptions from the lock or supplier propagate to the caller
     *
     * @param lock lock to resolve under
     * @param action action to resolve under lock
     * @param <T> result type
     * @param <E> up-propagation exception type
     * @return resolved result
     * @throws E
     */
    public static <T, E extends Throwable> T executeUnderLockWithCheckedException(IF9Lock lock, ThrowingSupplier<T, E> action) throws E {

        // Lock is taken outside the try so that a failed lock never reaches unlock.
        lockOrThrow(lock);
        try {
            return checkExecutionWithCheckedException(action::get, (d) -> logForProcess(d, lock));
        }
        finally {
            unlockWithCheckingTime(lock);
        }
    }

     /**
     * Perform some action under the lock,
     * Action perform only if a lock acquired.
     * Any exceptions from the lock or action propagate to the caller
     *
     * @param lock lock to acquire
     * @param action action to perform
     * @param <E> exception type up-propagation
     * @throws E
     */
    public static <E extends Throwable> void doUnderLockWithCheckedException(IF9Lock lock, ThrowingRunnable<E> action) throws E {

        lockOrThrow(lock);
        try {
            checkExecutionWithCheckedException(action::run, (d) -> logForProcess(d, lock));
        }
        finally {
            unlockWithCheckingTime(lock);
        }
    }

    /**
     * Returns the same lock, and throws whatever LockUtils.lockOrThrow throws when locking fails.
     */
    public static IF9Lock lockOrThrow(IF9Lock lock) {

        return checkExecution(() -> LockUtils.lockOrThrow(lock), (d) -> logForLock(d, lock));
    }

    public static void unlockWithCheckingTime(IF9Lock lock) {

        checkExecution(lock::unlock, (d) -> logForUnlock(d, lock));
    }

    private static void logForLock(long duration, IF9Lock lock) {
        LOG.log(getCommonLogLevel(duration), "lock {} time {}", lock, duration);
    }

    private static void logForProcess(long duration, IF9Lock lock) {
        LOG.log(getCommonLogLevel(duration), "processing under lock {} time {}", lock, duration);
    }

    private static void logForUnlock(long duration, IF9Lock lock) {
        LOG.log(getCommonLogLevel(duration), "unlock {} time {}", lock, duration);
    }

    private static <T> T checkExecution(Supplier<T> action, Consumer<Long> log) {

        return checkExecutionWithCheckedException(action::get, log);
    }

    private static void checkExecution(Runnable action, Consumer<Long> log) {

        checkExecutionWithCheckedException(action::run, log);
    }

    /**
     * Duration is logged in finally, so it is recorded even when the action throws. The exception
     * still propagates unchanged.
     */
    private static <T, E extends Throwable> T checkExecutionWithCheckedException(ThrowingSupplier<T, E> action, Consumer<Long> log) throws E {

        long start = clock.read();
        try {
            return action.get();
        }
        finally {
            long duration = clock.read() - start;
            log.accept(duration);
        }
    }

    private static <E extends Throwable> void checkExecutionWithCheckedException(ThrowingRunnable<E> action, Consumer<Long> log) throws E {

        long start = clock.read();
        try {
            action.run();
        }
        finally {
            long duration = clock.read() - start;
            log.accept(duration);
        }
    }

    /**
     * Lower bounds are inclusive: 199 logs TRACE, 200 logs DEBUG, 750 logs INFO, and 2000 or more
     * logs WARN.
     */
    private static Level getCommonLogLevel(long duration) {

        if (duration < TRACE_THRESHOLD_EXECUTION_TIME) {
            return Level.TRACE;
        }
        if (duration < DEBUG_THRESHOLD_EXECUTION_TIME) {
            return Level.DEBUG;
        }
        if (duration < INFO_THRESHOLD_EXECUTION_TIME) {
            return Level.INFO;
        }
        return Level.WARN;
    }
}
