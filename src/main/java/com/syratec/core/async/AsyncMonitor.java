/*
 * Creates thread pools with threads named from a prefix, keeps each created or registered pool in
 * a concurrent set, and shuts pools down one at a time or all at once in stop(). Limited cached
 * pools combine a bounded queue that warns past half capacity with a handler for tasks the pool
 * cannot take. Every shutdown goes through doShutdown, which then removes the pool from the set.
 */
package com.syratec.core.async;

import com.syratec.core.app.SpringApplicationContext;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class AsyncMonitor implements IAsyncMonitor {

	private final static ILogger LOG = Log4jLogger.build(AsyncMonitor.class);
	
	private final static long DEFAULT_SECONDS_TO_WAIT_FOR_SHUTDOWN = 1;
	
	/**
	 * Concurrent set, so stop() can iterate it while doShutdown removes entries without a
	 * ConcurrentModificationException.
	 */
	private final Set<ExecutorService> executorServices = Collections.newSetFromMap(new ConcurrentHashMap<ExecutorService, Boolean>());
	
	public AsyncMonitor() {
		LOG.info("constructor");
	}
	
	@Override
	public ScheduledExecutorService createScheduledExecutorService(int poolSize, String threadNamePrefix) {
		LOG.debug("createScheduledExecutorService(poolSize='<>', threadNamePrefix='<>')", poolSize, threadNamePrefix);
		// CustomizableThreadFactory appends a counter, so prefix io gives threads io-1, io-2 and
		// so on.
		CustomizableThreadFactory factory = new CustomizableThreadFactory(threadNamePrefix + "-");
		ScheduledExecutorService schedulerService;
		schedulerService = Executors.newScheduledThreadPool(poolSize, factory);
		registerExecutorService(schedulerService);
		return LOG.debugExit("createScheduledExecutorService returns '[]'", schedulerService);
	}
	
	@Override
	public ExecutorService createExecutorService(int poolSize, String threadNamePrefix) {
		LOG.debug("createExecutorService(poolSize='<>', threadNamePrefix='<>')", poolSize, threadNamePrefix);
		CustomizableThreadFactory factory = new CustomizableThreadFactory(threadNamePrefix + "-");
		ExecutorService schedulerService;
		// A poolSize of 1 or less, including 0 or negatives, gets a single thread.
		if(poolSize > 1) {
			schedulerService = Executors.newFixedThreadPool(poolSize, factory);
		} else {
			schedulerService = Executors.newSingleThreadExecutor(factory);
		}
		registerExecutorService(schedulerService);
		return LOG.debugExit("createExecutorService returns '[]'", schedulerService);
	}
	
	@Override
	public ExecutorService createLimitedCachedExecutorService(String threadNamePrefix, int coreSize, int maxPoolSize, 
			int queueCapacity, boolean reject) {
		LOG.debug("createLimitedCachedExecutorService(threadNamePrefix='<>', coreSize='<>', maxPoolSize='<>', queueCapacity='<>', reject='<>')",
				threadNamePrefix, coreSize, maxPoolSize, queueCapacity, reject);
		CustomizableThreadFactory factory = new CustomizableThreadFactory(threadNamePrefix + "-");
		LinkedBlockingQueue<Runnable> workQueue = new LoggedBlockingQueue<>(queueCapacity, threadNamePrefix);
		// Threads beyond coreSize, up to maxPoolSize, start only once the queue is full and end
		// after 60 idle seconds; with core 2 and capacity 100, a third thread starts when a task
		// arrives while 100 are already waiting.
		ThreadPoolExecutor executorService = new ThreadPoolExecutor(coreSize, maxPoolSize, 60L,
				TimeUnit.SECONDS,workQueue, factory);
		// Called when the queue is full and maxPoolSize threads are busy, or after shutdown.
		executorService.setRejectedExecutionHandler(new RejectedTaskHandler(threadNamePrefix, reject, workQueue));
		registerExecutorService(executorService);
		return LOG.debugExit("createLimitedCachedExecutorService returns '[]'", executorService);
	}
	
	@Override
	public void registerExecutorService(ExecutorService executorService) {
		LOG.debug("registerExecutorService(executorService='[]')", executorService);
		this.executorServices.add(executorService);
	}

	@Override
	public void unregisterExecutorService(ExecutorService executorService) {
		LOG.debug("unregisterExecutorService(executorService='[]')", executorService);
		this.executorServices.remove(executorService);
	}
	
	@Override
	public void stop() {
		LOG.debug("stop()");
		// Spring executor and scheduler beans are shut down first, except F9Executor and
		// F9Scheduler, which are taken out of the returned maps so the loops skip them.
		Map<String, ThreadPoolTaskExecutor> executorBeans = SpringApplicationContext.getBeansMapOf(ThreadPoolTaskExecutor.class);
		ThreadPoolTaskExecutor f9Executor = executorBeans.remove("F9Executor");
		for(ThreadPoolTaskExecutor taskExecutor : executorBeans.values()) {
			shutdownExecutorService(taskExecutor.getThreadPoolExecutor());
		}
		
		Map<String, ThreadPoolTaskScheduler> schedulerBeans = SpringApplicationContext.getBeansMapOf(ThreadPoolTaskScheduler.class);
		ThreadPoolTaskScheduler f9Scheduler = schedulerBeans.remove("F9Scheduler");
		for(ThreadPoolTaskScheduler taskScheduler : schedulerBeans.values()) {
			shutdownExecutorService(taskScheduler.getScheduledExecutor());
		}
		
		for(ExecutorService executorService : executorServices) {
			shutdownExecutorService(executorService);
		}
		// Those two stay running here; the 30-second setting makes their later shutdown wait up to
		// that long for running tasks.
		f9Executor.setAwaitTerminationSeconds(30);
		f9Scheduler.setAwaitTerminationSeconds(30);
	}
	
	
	@Override
	@Async
	public void shutdownExecutorService(ExecutorService executorService) {
		LOG.debug("shutdownExecutorService(executorService='[]')", executorService);
		doShutdown(executorService, DEFAULT_SECONDS_TO_WAIT_FOR_SHUTDOWN);
	}
	
	@Override
	@Async
	public void shutdownExecutorService(ExecutorService executorService, long secondsToWaitForShutdown) {
		LOG.debug("shutdownExecutorService(executorService='[]', secondsToWaitForShutdown='<>')", executorService, secondsToWaitForShutdown);
		doShutdown(executorService, secondsToWaitForShutdown);
	}

	/**
	 * Stops new tasks and waits up to the given seconds. If the pool has not ended or the wait was
	 * interrupted, it calls shutdownNow, which interrupts running tasks; for example, a 1-second
	 * wait on a 5-second task ends with shutdownNow. Null is ignored.
	 */
	private void doShutdown(ExecutorService executorService, long secondsToWaitForShutdown) {
		if(executorService == null) {
			return;
		}
		try {
			executorService.shutdown();
			try {
				if (executorService.awaitTermination(secondsToWaitForShutdown, TimeUnit.SECONDS)) {
					return;
				}
			} catch (InterruptedException e) {
				LOG.catching(e);
			}
			executorService.shutdownNow();
		} finally {
			// Runs on every path past the null check, so the pool leaves the set even if shutdown
			// throws.
			unregisterExecutorService(executorService);
		}
	}
	
	/**
	 * Warns when fewer than half its slots remain, at most once per 30 seconds; otherwise logs
	 * remaining capacity at trace level.
	 */
	private static class LoggedBlockingQueue<E> extends LinkedBlockingQueue<E> {
		private static final long serialVersionUID = 1L;
		private static final long DELAY = TimeUnit.SECONDS.toMillis(30);
		
		private final int threshold;
		private final String name;
		private long timeOfLastLog;
		
		public LoggedBlockingQueue(int capacity, String name) {
			super(capacity);
			// Integer division: capacity 100 gives 50; capacity 1 gives 0, so that queue never
			// warns.
			this.threshold = capacity / 2;
			this.name = name;
		}
		
		@Override
		public boolean offer(E e) {
			int remainingCapacity = remainingCapacity();
			// Remaining capacity is read before adding, so with capacity 100 the warning can first
			// fire when 49 slots remain before this task.
			if(remainingCapacity < threshold && timeOfLastLog + DELAY < System.currentTimeMillis()) {
				LOG.warn(name + ": more than half full, remainingCapacity=" + remainingCapacity);
				timeOfLastLog = System.currentTimeMillis();
			} else if(LOG.isTraceEnabled()) {
				LOG.trace(name + ": remainingCapacity=" + remainingCapacity);
			}
			return super.offer(e);
		}
	}
	
	/**
	 * With reject true, drops the oldest queued task and resubmits the new one; with reject false,
	 * blocks the submitting thread until the queue has room. Tasks arriving after shutdown are
	 * logged and dropped.
	 */
	private static class RejectedTaskHandler implements RejectedExecutionHandler {
		 
        private String threadNamePrefix;	
        private boolean reject;
        private BlockingQueue<Runnable> workQueue;
        
        public RejectedTaskHandler(String threadNamePrefix, boolean reject, BlockingQueue<Runnable> workQueue) {
        	this.threadNamePrefix = threadNamePrefix;
        	this.reject = reject;
        	this.workQueue = workQueue;
        }
	 
	    @Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
	        String msg = "we exceed our queue capacity for {}";
	        try {
	        	LOG.error(msg, threadNamePrefix);
	        	// a shut down executor takes no more tasks
	        	if (!executor.isShutdown()) {
	        		if (reject) {
	        			// drop the oldest queued task to make room
	        			executor.getQueue().poll();
	        			// If the pool is still saturated, this re-enters the handler and repeats.
	        			executor.execute(r);
	        		} else {
	        			// workQueue is the pool's own queue, so put waits for a worker to free a
	        			// slot.
	        			workQueue.put(r);
	        		}
	        	}
	        	/*
	        	 * if interrupted we will leave it here and preserve
	        	 * interruption status
	        	 */
	        } catch (InterruptedException e) {
	        	Thread.currentThread().interrupt();
	        } catch (StackOverflowError e){
	        	// do nothing
	        }
	   }
	}
}
