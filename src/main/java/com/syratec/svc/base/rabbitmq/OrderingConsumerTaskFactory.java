package com.syratec.svc.base.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * implement consumer that can put events in order, based on user id, which should be provided by impementer of class.
 * each user queue is executed by single thread at a time, when task is finished the next one from the queue is submitted to the executor service.
 * main contract end point: {@link IConsumerTaskFactory#getTaskForSubmit(Channel, String, Envelope, AMQP.BasicProperties, byte[], boolean, RabbitMQListener.IProcessor, boolean, ExecutorService)}
 */
public abstract class OrderingConsumerTaskFactory implements IConsumerTaskFactory {

    private static final Logger logger = LogManager.getLogger(OrderingConsumerTaskFactory.class.getName());

    protected static final String CANT_GET_LOCK = "can't get lock for {}";

    /**
     * number of locks
     */
    private int numLocks;

    /**
     * locks to serialize tasks
     */
    private ReentrantLock[] locks;

    /**
     * wait for lock, give up in other case
     */
    private int lockTimeout;

    /**
     * in case when task wait so long to be processed it will be skipped
     */
    private long skipTimeout;

    /**
     * Ten minutes. A queued task older than this is dropped instead of run, and a busy flag whose
     * head task is this old is treated as stuck.
     */
    private static final long DEFAULT_SKIP_TIMEOUT = TimeUnit.MINUTES.toMillis(10);

    /**
     * to keep user queues and info if thread work is in progress
     */
    private ConcurrentMap<String, UserQueue> map;

    /**
     * constructor for factory,
     * number of locks corresponds to concurrency level for tasks
     * user queues are synchronized on particular lock and while thread is running no new thread for user is started
     * all thread queued in order they submitted
     *
     * @param numLocks
     *         number of locks ('s threads that can work in parallel)
     * @param lockTimeout
     *         time after which we give up and use default implementation
     */
    public OrderingConsumerTaskFactory(int numLocks, int lockTimeout) {
        this(numLocks, lockTimeout, DEFAULT_SKIP_TIMEOUT);
    }

    /**
     * numLocks must be positive. A negative value makes the array allocation throw
     * NegativeArraySizeException, and zero makes floorMod throw ArithmeticException.
     */
    public OrderingConsumerTaskFactory(int numLocks, int lockTimeout, long skipTimeout) {
        this.numLocks = numLocks;
        // Lock striping: users share numLocks locks, but a given user always maps to the same
        // lock.
        locks = new ReentrantLock[numLocks];
        for (int i = 0; i < numLocks; i++) {
            locks[i] = new ReentrantLock();
        }
        map = new ConcurrentHashMap<>();
        this.lockTimeout = lockTimeout;
        this.skipTimeout = skipTimeout;
    }

    /**
     * extract user id that is used to separate queues
     * it could be agent id or any other value, what is important - it is same for all tasks in one queue
     *
     * @param envelope
     *         envelope message
     * @return key to separate queues
     */
    protected abstract String extractUserId(Envelope envelope);

    /**
     * in case when error in getting lock happened we just return default task
     */
    @Override
    public Runnable getTaskForSubmit(Channel channel, String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body, boolean isScc, RabbitMQListener.IProcessor processor, boolean autoAck, ExecutorService service) {
        OrderingConsumerTask task;
        // extractUserId must not return null, since hashCode would then throw
        // NullPointerException.
        String id = extractUserId(envelope);
        // floorMod keeps the index in [0, numLocks) even for negative hash codes. With 4 locks, a
        // hash of -7 gives 1, where % would give -3.
        int numLock = Math.floorMod(id.hashCode(), numLocks);
        boolean haveLock = getLock(locks[numLock], id);

        // If the lock is not obtained within lockTimeout, a plain task is returned. That message
        // then runs outside the user's ordering and may overlap their queued tasks.
        if (!haveLock) {
            logger.error(CANT_GET_LOCK, id);
            return IConsumerTaskFactory.super.getTaskForSubmit(channel, consumerTag, envelope, properties, body, isScc, processor, autoAck, service);
        }

        try {
            UserQueue userQueue = map.computeIfAbsent(id, userId -> new UserQueue());
            task = new OrderingConsumerTask(channel, consumerTag, envelope, properties, body, isScc, processor, autoAck,
                    locks[numLock],
                    userQueue, service, id);
            // The task joins the queue before the busy check, so a running chain will find it.
            userQueue.addTask(task);

            // Another task for this user is running. Returning null leaves this task queued for
            // that chain, unless the head is older than skipTimeout; then the chain is assumed
            // stuck and a new one is started.
            if (userQueue.isInProgress()) {
                OrderingConsumerTask headTask = userQueue.peekTask();
                if (headTask.timestamp + skipTimeout > System.currentTimeMillis()) {
                    return null;
                }
                logger.warn("continue with current task {} {}", id, headTask.timestamp);
            }
            // Set under the stripe lock, so only one chain per user is started at a time.
            userQueue.setInProgress(true);


        } finally {
            try {
                locks[numLock].unlock();
            } catch (Exception ignored) {

            }
        }

        // The returned task starts a chain. Its run executes the queue head, which is not
        // necessarily itself.
        return task;
    }

    /**
     * Returns false both on timeout and on interrupt. lockTimeout is in milliseconds.
     */
    private boolean getLock(Lock lock, String id) {
        boolean haveLock = false;
        try {
            haveLock = lock.tryLock(lockTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            logger.warn("couldn't get lock for " + id, e);
        }
        return haveLock;
    }

    /**
     * task that submit from queue next one when work is finished
     */
    class OrderingConsumerTask extends ConsumerTask {

        private Lock lock;
        private UserQueue userQueue;
        private ExecutorService service;
        private String id;
        /**
         * Creation time, used both for the skip check and for stuck-chain detection.
         */
        private long timestamp;
        /**
         * Volatile because resetQueueAndTaskState may set it from a different thread than the one
         * running run.
         */
        private volatile boolean ignore = false;

        public OrderingConsumerTask(Channel channel, String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body, boolean isScc, RabbitMQListener.IProcessor processor, boolean autoAck, Lock lock, UserQueue userQueue, ExecutorService service, String id) {
            super(channel, consumerTag, envelope, properties, body, isScc, processor, autoAck);
            this.lock = lock;
            this.userQueue = userQueue;
            this.service = service;
            this.id = id;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * in this case other extending classes should overwrite {@link OrderingConsumerTask#doWork()} method
         * {@link ConsumerTask#run()} should not be overwritten
         */
        @Override
        public void run() {
            // Each run consumes exactly one queue entry, the head, whichever task that is.
            OrderingConsumerTask task = getNextTask(true);
            if (task == null) {
                logger.error("we don't have first task here");
                return;
            }

            try {
                // Ignored or expired tasks are dropped. With the default ten minutes, a task
                // created at time t is skipped if run at or after t plus 600000 ms.
                if (!task.ignore && task.timestamp + skipTimeout > System.currentTimeMillis()) {
                    task.doWork();
                } else {
                    logger.warn("skip task cause of time/ignore {} {} {}", task.timestamp, task.ignore, task.id);
                }
            } catch (Throwable t) {
                // Throwable is caught so a failing task never breaks the chain and the next task
                // still gets submitted.
                logger.catching(t);
            }

            // Peek, not poll: the next task stays at the head, and its own run removes it.
            task = getNextTask(false);
            if (task != null) {
                // At most one task per user is submitted to the executor at a time.
                service.submit(task);
            }
        }


        public void resetQueueAndTaskState(boolean inProgress, boolean ignore) {
            // Set before locking, so the ignore flag takes effect even when the lock cannot be
            // obtained. In that case inProgress is forced to false whatever was passed.
            this.ignore = ignore;
            boolean haveLock = getLock(lock, id);
            if (!haveLock) {
                logger.error(CANT_GET_LOCK, id);
                this.userQueue.setInProgress(false);
                return;
            }

            userQueue.setInProgress(inProgress);
            lock.unlock();
        }

        private OrderingConsumerTask getNextTask(boolean poll) {
            boolean haveLock = getLock(lock, id);
            if (!haveLock) {
                logger.error(CANT_GET_LOCK, id);
                // Clearing the busy flag lets the user's next incoming message start a new chain.
                this.userQueue.setInProgress(false);
                return null;
            }

            try {
                OrderingConsumerTask task = null;
                if (poll) {
                    task = userQueue.pollTask();
                } else {
                    task = userQueue.peekTask();
                }
                if (task != null) {
                    return task;
                }
                // The queue is empty: clearing the flag and removing the entry under the stripe
                // lock makes the next message create a fresh queue and chain.
                userQueue.setInProgress(false);
                map.remove(id);
                return null;
            } finally {
                lock.unlock();
            }
        }

        /**
         * unit of work
         */
        protected void doWork() {
            // Subclasses change behavior by overriding doWork, never run.
            super.run();
        }
    }

}
