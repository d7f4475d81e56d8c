/*
 * Runs tasks on a shared Executor, keeping tasks under the same key in submission order and one at
 * a time, while different keys may run in parallel. Each key gets its own QueueExecutor, whose
 * worker submits the next waiting task after finishing one, so each key has at most one task with
 * the executor.
 */
package com.syratec.core.async;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiQueueExecutor {

	private static final Logger LOG = LogManager.getLogger(MultiQueueExecutor.class);

	static interface IQueueExecutorFactory {

		QueueExecutor create(Executor executor, Level level, int queueSizeAlarmThreshold);

	}

	static class QueueExecutor {

		private static final Logger LOGGER = LogManager.getLogger(QueueExecutor.class);

		private final Logger log;
		private final Executor executor;
		private final Level level;
		private final int queueSizeAlarmThreshold;

		private final Queue<Runnable> tasks = new LinkedList<>();
		private boolean isRunning = false;

		public QueueExecutor(Executor executor, Level level,
				int queueSizeAlarmThreshold) {
			this(executor, level, queueSizeAlarmThreshold, LOGGER);
		}

		QueueExecutor(Executor executor, Level level,
				int queueSizeAlarmThreshold, Logger log) {
			this.executor = executor;
			this.level = level;
			this.queueSizeAlarmThreshold = queueSizeAlarmThreshold;
			this.log = log;
		}

		public void runTask(Runnable task) {
			log.log(level, "runTask(): task={}", task);
			// The tasks lock guards both the queue and isRunning; runNextTask expects it held.
			synchronized(tasks) {
				tasks.add(task);
				// Counts waiting tasks only; with threshold 10, the warning repeats on each add
				// while 10 or more wait.
				if (tasks.size() >= queueSizeAlarmThreshold) {
					log.warn("tasks queue size is {}", tasks.size());
				}
				if (!isRunning) {
					runNextTask();
				}
			}
		}

		private void runNextTask() {
			Runnable task = tasks.poll();
			if (task == null) {
				// no tasks scheduled
				log.log(level, "no more tasks");
				isRunning = false;
			} else {
				log.log(level, "queue task for execution {}", task);
				isRunning = true;
				try {
				executor.execute(() -> {
					try {
						log.log(level, "run task {}", task);
						task.run();
					} catch (RuntimeException ex) {
						log.catching(ex);
					} finally {
						// Runs even if the task throws an Error, so the chain continues and
						// isRunning is cleared once the queue empties.
						synchronized(tasks) {
							runNextTask();
						}
					}
				});
				} catch (RejectedExecutionException ex) {
					// Cleared so a later runTask call tries to start the chain again instead of
					// leaving the queue stuck.
					isRunning = false;
					throw ex;
				}
			}
		}

	}

	private final ConcurrentMap<Object, QueueExecutor> queuesMap = new ConcurrentHashMap<>();
	private final Executor executor;
	private final Level level;
	private final int queueSizeAlarmThreshold;
	private final IQueueExecutorFactory queueExecutorFactory;

	public MultiQueueExecutor(Executor executor, Level level, int queueSizeAlarmThreshold) {
		this(executor, level, queueSizeAlarmThreshold, QueueExecutor::new);
	}

	MultiQueueExecutor(Executor executor, Level level, int queueSizeAlarmThreshold,
			IQueueExecutorFactory factory) {
		this.executor = executor;
		this.level = level;
		this.queueSizeAlarmThreshold = queueSizeAlarmThreshold;
		this.queueExecutorFactory = factory;
	}

	public void execute(Object queueKey, Runnable task) {
		LOG.log(level, "execute task {} in queue {}", task, queueKey);
		// computeIfAbsent creates at most one QueueExecutor per key; queues are kept until remove
		// is called.
		queuesMap.computeIfAbsent(queueKey,
				key -> queueExecutorFactory.create(executor, level, queueSizeAlarmThreshold)).runTask(task);
	}

	Set<Object> getQueueKeys() {
		return queuesMap.keySet();
	}

	/**
	 * After removal, the old queue still finishes its waiting tasks, and a later execute with the
	 * same key creates a new queue that is not ordered against them.
	 */
	void remove(Object queueKey) {
		queuesMap.remove(queueKey);
	}

}
