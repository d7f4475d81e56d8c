package com.syratec.core.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Custom implementation of a BlockingQueue that understands the concept of a worker pool. That is, every time a new job
 * is added to the pool this queue will trigger a new worker to start up if the pool size has not yet been reached.
 */
public class TaskExecutorQueue<T> extends LinkedBlockingQueue<Runnable> {

    ReentrantLock lock = new ReentrantLock();
    ExpandingThreadPool executor = null;

    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction; offer() returns false once this many tasks wait.
     */
    int queueCapacity = 1;

    public TaskExecutorQueue(int queueCapacity) {
        super(queueCapacity);
        this.queueCapacity = queueCapacity;
    }

    public void setExecutor(ExpandingThreadPool executor) {
        this.executor = executor;
    }

    @Override
    public boolean offer(Runnable e) {
        // A false return lets ThreadPoolExecutor add a thread up to its maximum or reject the
        // task.
        if (super.offer(e)) {
            // Grows only when more than 2 tasks are waiting and the core is below the configured
            // maximum. setExecutor must be called before the first offer.
            if (this.size() > 2 && executor.getCorePoolSize() < executor.maxPoolSize) {
                try {
                    // Add a lock so that only one thread processes at a time
                    // when we increase the pool size.
                    lock.tryLock(1000, TimeUnit.MILLISECONDS);

                    // Checked again under the lock, because another offering thread may already
                    // have grown the pool.
                    if (executor.getCorePoolSize() < executor.maxPoolSize && this.size() > 2) {
                        executor.setCorePoolSize(executor.getCorePoolSize() + 1);
                        // Max becomes core + 1 after core is raised: core 2 becomes 3, with max 4.
                        executor.setMaximumPoolSize(executor.getCorePoolSize() + 1);
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    // The task is already queued, so the offer still succeeds.
                    return true;
                } finally {
                    // tryLock can time out without taking the lock, so unlock only if it is held.
                    if (lock.isHeldByCurrentThread()) {
                        lock.unlock();
                    }
                }
            }

            return true;
        }

        return false;
    }

}
