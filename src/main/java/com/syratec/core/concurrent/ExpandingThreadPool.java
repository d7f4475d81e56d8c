/*
 * Thread pool that starts with a core of two threads and lets its TaskExecutorQueue raise the core
 * and maximum sizes one step at a time while work backs up, up to maxPoolSize. afterExecute lowers
 * them again once the queue drains, but not below cpz. The queue gets a reference back to this
 * pool in the constructor. Core threads may time out after keepAliveTime, so an idle pool can drop
 * below its core size. An optional IExecutionHandler receives the callbacks around each task.
 */
package com.syratec.core.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

public class ExpandingThreadPool extends ThreadPoolExecutor {

    /**
     * Matches the core size of 2 passed to the superclass; afterExecute shrinks only while more
     * threads than this exist.
     */
    int minCorePoolSize = 2;
    /**
     * Growth ceiling that TaskExecutorQueue reads. The executor's own maximum is kept at core + 1
     * instead.
     */
    int maxPoolSize = 0;
    /**
     * Configured core size, used as the floor for shrinking rather than as the starting core.
     */
    int cpz = 10;
    TaskExecutorQueue<Runnable> taskQueue;
    IExecutionHandler executeHandler;

    private String orgId;

    public ExpandingThreadPool(int corePoolSize, int maximumPoolSize, int queueSize, long keepAliveTime, TimeUnit unit,
            String threadNamePrefix) {
        this(corePoolSize, maximumPoolSize, queueSize, keepAliveTime, unit, threadNamePrefix,
                new TaskExecutorQueue<>(queueSize), null);
    }

    public ExpandingThreadPool(int corePoolSize, int maximumPoolSize, int queueSize, long keepAliveTime, TimeUnit unit,
            String threadNamePrefix, IExecutionHandler executeHandler) {
        this(corePoolSize, maximumPoolSize, queueSize, keepAliveTime, unit, threadNamePrefix,
                new TaskExecutorQueue<>(queueSize), executeHandler);
    }

    public ExpandingThreadPool(int corePoolSize, int maximumPoolSize, int queueSize, long keepAliveTime, TimeUnit unit,
            String threadNamePrefix, TaskExecutorQueue<Runnable> taskQueue, IExecutionHandler executeHandler) {
        // ThreadPoolExecutor rejects a maximumPoolSize below this fixed core of 2.
        super(2, maximumPoolSize, keepAliveTime, unit, taskQueue,
                new CustomizableThreadFactory(threadNamePrefix));

        cpz = corePoolSize;
        maxPoolSize = maximumPoolSize;
        this.taskQueue = taskQueue;
        this.executeHandler = executeHandler;

        CustomizableThreadFactory factory = (CustomizableThreadFactory) this.getThreadFactory();
        factory.setThreadNamePrefix(threadNamePrefix);

        BlockingQueue<?> queue = this.getQueue();
        @SuppressWarnings("unchecked")
        TaskExecutorQueue<Runnable> q = (TaskExecutorQueue<Runnable>) queue;
        // Must be wired before any task is submitted, because offer dereferences the executor to
        // resize the pool.
        q.setExecutor(this);

        allowCoreThreadTimeOut(true);
    }

    public TaskExecutorQueue<Runnable> getTaskQueue() {
        return taskQueue;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        if (executeHandler != null)
            executeHandler.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        // shrink the core pool back towards its configured size once the queue is drained
        if (this.getQueue().isEmpty() && this.getPoolSize() > minCorePoolSize) {
            int coreSize = this.getCorePoolSize();
            if (coreSize > this.cpz) {
                // Core is lowered before the maximum is set, so the new maximum, one above it,
                // equals the old core; ThreadPoolExecutor rejects a maximum below the current
                // core. For example, with cpz 10 and core 12, core becomes 11 and the maximum
                // becomes 12.
                this.setCorePoolSize(coreSize - 1);
                this.setMaximumPoolSize(this.getCorePoolSize() + 1);
            }
        }

        if (executeHandler != null)
            executeHandler.afterExecute(r, t);
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
