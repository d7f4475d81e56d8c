package com.syratec.svc.base.rabbitmq;

import java.util.LinkedList;
import java.util.Queue;

/**
 * The class UserQueue holds the pending ordering consumer tasks
 * and whether one of them is in progress.
 */

class UserQueue {
    /**
     * Only this flag is volatile. The task list is a plain LinkedList with no locking of its own.
     */
    private volatile boolean isInProgress = false;

    private Queue<OrderingConsumerTaskFactory.OrderingConsumerTask> tasks = new LinkedList <> ();


    public boolean isInProgress() {
        return isInProgress;
    }

    public void setInProgress( boolean isInProgress ) {
        this.isInProgress = isInProgress;
    }

    /**
     * Both peekTask and pollTask return null when no task is queued.
     */
    public OrderingConsumerTaskFactory.OrderingConsumerTask peekTask() {
        return tasks.peek();
    }

    public OrderingConsumerTaskFactory.OrderingConsumerTask pollTask() {
        return tasks.poll();
    }

    public void addTask( OrderingConsumerTaskFactory.OrderingConsumerTask task ) {
        tasks.add(task);
    }
}
