/*
 * Implements a Future completed by hand: a producer calls set or exception, while consumers block
 * in get until the state leaves WAIT. Every method synchronizes on the instance, and set,
 * exception and cancel call notifyAll so all blocked getters wake and re-check the state.
 */
package com.syratec.svc.base.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FutureResult<T> implements Future<T> {

    private static final int STATE_WAIT = 0;
    private static final int STATE_CANCELLED = 1;
    private static final int STATE_DONE = 2;

    /**
     * Starts at 0, STATE_WAIT, by default.
     */
    private int state;
    private T result;
    private Throwable exception;

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // Succeeds from WAIT and also when already cancelled; mayInterruptIfRunning is not used.
        if (state != STATE_DONE) {
            state = STATE_CANCELLED;
            notifyAll();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized boolean isCancelled() {
        return state == STATE_CANCELLED;
    }

    @Override
    public synchronized boolean isDone() {
        return state == STATE_DONE;
    }

    @Override
    public synchronized T get() throws InterruptedException, ExecutionException {
        // Looped so a spurious wakeup goes back to waiting.
        while (state == STATE_WAIT) {
            wait();
        }
        return result();
    }

    @Override
    public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException, ExecutionException {
        // E.g. 2 seconds becomes 2000 ms; left is recomputed after each wakeup, and the check
        // before wait keeps wait(0), which waits indefinitely, from being reached.
        long deadline = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(timeout, unit);
        while (state == STATE_WAIT) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new TimeoutException();
            }
            wait(left);
        }
        return result();
    }

    public synchronized void set(T res) {
        state = STATE_DONE;
        this.result = res;
        notifyAll();
    }

    public synchronized void exception(Throwable t) {
        state = STATE_DONE;
        this.exception = t;
        notifyAll();
    }

    /**
     * Cancellation is checked first, then a stored exception; otherwise the stored result,
     * possibly null, is returned.
     */
    private T result() throws ExecutionException {
        if (state == STATE_CANCELLED) {
            throw new CancellationException();
        }
        if (exception != null) {
            throw new ExecutionException(exception);
        } else {
            return result;
        }
    }
}
