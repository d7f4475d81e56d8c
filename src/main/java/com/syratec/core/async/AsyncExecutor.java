/*
 * Runs AsyncCommands and plain Runnables on ExpandingThreadPools that are created lazily, one per
 * key. A command's key is its session's org id, with a _WS or _OWS suffix for the two web socket
 * types, or "Default" when there is no org. Each pool's execution handler adds the command to
 * runningCommands, together with its worker thread, before it runs and removes it afterwards. A
 * scheduled cleanup task and cleanupLongRunningTasks interrupt and evict entries that are
 * completed or past their timeout. Rejected commands go back through execute until their retries
 * are used up, then fail with a rejection error. Pool sizes come from entity properties: the
 * per-org value overrides the global value, which overrides these fields. init needs asyncMonitor
 * to be injected first.
 */
package com.syratec.core.async;

import com.syratec.core.concurrent.ExpandingThreadPool;
import com.syratec.core.concurrent.IExecutionHandler;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.excp.F9RuntimeException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AsyncExecutor implements IAsyncExecutor {

	private static final Logger logger = LogManager.getLogger(AsyncExecutor.class);

	public static final String ALL = "Default";

	public static final String THREAD_NAME_PREFIX = "AEX-";

	private int corePoolSize = 10; // Default
	private int maximumPoolSize = 50; // Default
	/**
	 * Computed once at construction, 50 * 10 = 500. A later setMaximumPoolSize call does not
	 * change it.
	 */
	private int queueSize = maximumPoolSize * 10; // Default
	
	@Resource(name="entityUtil")
	private EntityUtil entityUtil;

	/**
	 * 100 * 1000 ms equals 100 seconds of idle time before surplus threads can end.
	 */
	private long keepAliveTimeInMillis = 100 * 1000; // Default

	private int cleanupLongRunningTaskSeconds = 22; // Default
	
	final Map<String, ExpandingThreadPool> threadPoolMap = new ConcurrentHashMap<String, ExpandingThreadPool>();
	
	/**
	 * Keyed by taskId. Entries are added in beforeExecute and removed in afterExecute or by
	 * cleanup.
	 */
	final Map<String, AsyncCommand> runningCommands = new ConcurrentHashMap<String, AsyncCommand>();
	
	/**
	 * Serializes pool creation so two callers cannot build separate pools for the same key.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	
	protected ScheduledExecutorService cleanupSchedulerService;

	@Resource
	private IAsyncMonitor asyncMonitor;
	
	public static final String MIN_THREADS = "async.min.threads";
	public static final String MAX_THREADS = "async.max.threads";
	public static final String QUEUE_SIZE = "async.queue.size";

	@PostConstruct
	public void init(){
		// The cleanup task first runs after cleanupLongRunningTaskSeconds, 22 by default, and then
		// repeats at that interval. A later change to that value does not alter an existing
		// schedule.
		cleanupSchedulerService = asyncMonitor.createScheduledExecutorService(3, "async-executor-clean");
		cleanupSchedulerService.scheduleAtFixedRate(new CleanupLongRunningTask(),
				getCleanupLongRunningTaskSeconds(), getCleanupLongRunningTaskSeconds(),
				TimeUnit.SECONDS);
	}

	@Override
	public void execute(AsyncCommand command) {
		// Check if the task has exhausted all attempts
		if (command == null || !command.canRetry()) {
			return;
		}
		
		ExpandingThreadPool threadPool = getThreadPool(command);
		if(threadPool != null){
			threadPool.execute(command);
		}
		
	}

	@Override
	public void execute(long domainId, Runnable command) {
		// The pool is keyed by the domain id as text. For example, 42 gives "42", the same key as
		// GENERIC commands whose org id renders as "42".
		getThreadPool(String.valueOf(domainId)).execute(command);
	}

	private ExpandingThreadPool getThreadPool(final AsyncCommand command){
		if(command == null || command.getSession() == null ||
				command.getSession().getOrgId() == null){
			return getThreadPool(ALL);
		}
		String orgIdRef = String.valueOf(command.getSession().getOrgId());
		// Example for org 42: mandatory listeners use "42_WS", optional listeners use "42_OWS",
		// and all other types use "42".
		switch(command.getType()){
			case WEB_SOCKET_MANDATORY_LISTENERS:
				return getThreadPool(orgIdRef + "_WS");
			case WEB_SOCKET_OPTIONAL_LISTENERS:
				return getThreadPool(orgIdRef + "_OWS");
			default:
				return getThreadPool(orgIdRef);
		}	
	}
	
	private ExpandingThreadPool getThreadPool(String orgId) {
		
		if (orgId == null) {
			orgId = ALL;
		}
		
		// This lock-free read serves every call after the first one for a key.
		ExpandingThreadPool pool = threadPoolMap.get(orgId);
		if (pool == null) {
			// Optimize for concurrency
			for (int i=0; i < 5; i++) {
				boolean locked = false;
				try {
					// Makes up to 5 attempts, each waiting up to 2 seconds for the lock. An
					// interrupt ends the attempts and keeps the interrupt status.
					locked = lock.tryLock(2, TimeUnit.SECONDS);
					if (locked) {
						// Rechecks under the lock, because another caller may have created the
						// pool while this one waited.
						pool = threadPoolMap.get(orgId);
						if (pool == null) {
							pool = setupNewPool(orgId);
						}
					}
				} catch (InterruptedException e) {
					logger.catching(e);
					// Restores the interrupt status and leaves the loop. The fallback below still
					// blocks on lock.lock(), which ignores interrupts.
					Thread.currentThread().interrupt();
					break;
				} finally {
					if (locked) {
						lock.unlock();
					}
				}
				if (pool != null) {
					break;
				}
			}
		}
		
		// Reached again when the lock could not be taken in time. The fallback path waits for the
		// same lock and rechecks the map before creating a pool.
		pool = threadPoolMap.get(orgId);
	    if (pool == null) {
            // Waits with no limit. It is reached after 5 failed 2-second attempts or after an
            // interrupt.
            lock.lock();
            try {
            	pool = threadPoolMap.get(orgId);
				if (pool == null) {
		            pool = setupNewPool(orgId);
	            }
	        } finally {
	            lock.unlock();
	        }
	    }
		
		return pool;
	}
	
	private ExpandingThreadPool setupNewPool(String orgId) {
		// The properties are read only when a pool is created, so later property changes do not
		// resize existing pools.
		int maxThreads = getMaximumThreads(orgId);
        int maxQueueSize = getMaxQueueSize(orgId);
        int minThreads = getMinimumThreads(orgId);
        logger.info("AsyncExecutor orgId = " + orgId
                    + ",maxThreads = " + maxThreads
                    + ",maxQueueSize =" + maxQueueSize);
		ExpandingThreadPool pool =
        		new ExpandingThreadPool(minThreads, maxThreads, maxQueueSize,
                                        keepAliveTimeInMillis, TimeUnit.MILLISECONDS,
                                        THREAD_NAME_PREFIX +  orgId + '-', 
                                        new IExecutionHandler() {
					
					@Override
					public void beforeExecute(Thread t, Runnable r) {
						// Runs on the worker thread, so t is the thread that will run the command,
						// and interrupt() can target it.
						if(r instanceof AsyncCommand){
							AsyncCommand c = (AsyncCommand)r;
							c.setExecutingThread(t);
							runningCommands.put(c.getId(), c);
						}
						
					}
					
					@Override
					public void afterExecute(Runnable r, Throwable t) {
						if(r != null && r instanceof AsyncCommand){
							AsyncCommand c = (AsyncCommand)r;
							if(t != null){
								// By this point run has already cleared the callback handler, so
								// this marks the command completed without calling onError.
								c.setError(t);
							}
							// The entry is removed whether or not an error occurred.
							runningCommands.remove(c.getId());
						}
						
					}
				});
		// One handler per pool carries the pool key so it can appear in the rejection message.
		pool.setRejectedExecutionHandler(new RejectedHandler(orgId));
        pool.setOrgId(orgId);
		// The pool is published only after it is fully configured, so lock-free readers never see
		// a half-built pool.
		threadPoolMap.put(orgId, pool);
		asyncMonitor.registerExecutorService(pool);
		return pool;
	}

	public int getCorePoolSize() {
		return corePoolSize;
	}

	public void setCorePoolSize(int corePoolSize) {
		this.corePoolSize = corePoolSize;
	}

	public int getMaximumPoolSize() {
		return maximumPoolSize;
	}

	public void setMaximumPoolSize(int maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
	}

	public long getKeepAliveTimeInMillis() {
		return keepAliveTimeInMillis;
	}

	public void setKeepAliveTimeInMillis(long keepAliveTimeInMillis) {
		this.keepAliveTimeInMillis = keepAliveTimeInMillis;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	/**
	 * Reports the active task count and the core pool size of each pool, labelled "threads". The
	 * same text is logged at info and returned.
	 */
	public String debugPrintActiveCounts() {
		StringBuilder buf = new StringBuilder("AsyncExecutor ");
		Iterator<Entry<String, ExpandingThreadPool>> iter = threadPoolMap.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, ExpandingThreadPool> entry = iter.next();
			String name = entry.getKey();
			if (name == null || entry.getValue() == null) {
				continue;
			}
			
			buf.append("[name:").append(name);
			buf.append(" tasks:");
			if (entry.getValue() != null) {
				buf.append(entry.getValue().getActiveCount());
			} else {
				buf.append(0);
			}
			
			buf.append(" threads:").append(entry.getValue().getCorePoolSize());
			buf.append("] ");
		}
		
		logger.info(buf.toString());
		
		return buf.toString();
	}
	
	class CleanupLongRunningTask implements Runnable {
		public CleanupLongRunningTask() {
		}

		@Override
		public void run() {
			logger.trace("CleanupLongRunningTask.run");
			try {
				// Iterates over a copy of the keys, so concurrent puts and removals do not disturb
				// the scan.
				Set<String> keys = new HashSet<String>(runningCommands.keySet());
				List<String> removedIds = new ArrayList<>();
				if(keys != null && !keys.isEmpty()){
					for(String key: keys){
						AsyncCommand command = runningCommands.get(key);
						if(command != null){
							// Catches both commands whose afterExecute has not yet removed them
							// and overdue ones. For completed commands, interrupt() does nothing.
							if(command.isCompleted() || command.isLongRunningThanTimeout()){
								try{
									command.interrupt();
								}catch(Throwable t){
									logger.catching(t);
								} finally{
									// Placed in finally so the id is still evicted when interrupt
									// throws.
									removedIds.add(command.getId());
								}
							}
						}
						
					}
				}
				logger.info("CleanupLongRunningTask.run runningCommands: {} removeCompletedCommands:{} ", keys.size(), removedIds.size());
				for(String id: removedIds){
					runningCommands.remove(id);
				}
			} catch (Throwable t) {
				logger.warn("Unable to complete CleanupLongRunningTask.run", t);
			}
			
			// Runs every cycle, even after a failed scan, and logs at info each time.
			debugPrintActiveCounts();
		}
		
	}

	/**
	 * Only the write lock is used, and only by cleanupLongRunningTasks. It keeps concurrent calls
	 * to that method apart, while the scheduled task ignores it.
	 */
	final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	public void cleanupLongRunningTasks(String orgId) {
        logger.entry("cleanupLongRunningTasks", orgId);
        boolean locked = false;
	    try {
	        // If the lock is not taken within 100 ms, the call returns without cleaning anything.
	        locked = readWriteLock.writeLock().tryLock(100, TimeUnit.MILLISECONDS);
	        if (locked) {
	            List<String> removedIds = new ArrayList<>();
	            for (AsyncCommand command: runningCommands.values()) {
	                // Compares the session's org id, so one call covers that org's GENERIC, _WS
	                // and _OWS commands alike. Commands already cleared have no session and are
	                // skipped unless orgId is null.
	                if (command == null || !command.match(orgId)) {
	                    continue;
	                }
	                
	                if(command.isCompleted() || command.isLongRunningThanTimeout()){
	                    try{
	                        command.interrupt();
	                    } catch (Throwable t){
	                        logger.catching(t);
	                    } finally{
	                        removedIds.add(command.getId()); 
	                    }
	                }
	            }
	                
	            for(String id: removedIds){
	                runningCommands.remove(id);
	            }
	        }
	    } catch (Throwable t) {
	        logger.catching(t);
	    } finally {
	        if (locked) {
	           readWriteLock.writeLock().unlock();
	        }
	    }
	}

	public int getCleanupLongRunningTaskSeconds() {
		return cleanupLongRunningTaskSeconds;
	}

	public void setCleanupLongRunningTaskSeconds(int cleanupLongRunningTaskSeconds) {
		this.cleanupLongRunningTaskSeconds = cleanupLongRunningTaskSeconds;
	}

	class RejectedHandler implements RejectedExecutionHandler {

		String orgId = null;
		public RejectedHandler(String orgId){
			this.orgId = orgId;
		}
		@Override
        public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
			if(task != null && task instanceof AsyncCommand){
				AsyncCommand c = (AsyncCommand)task;
				c.incrementRetryCount();
				// Resubmits at once, with no delay, so a full pool can reject the command again
				// straight away. execute also rechecks canRetry before submitting.
				if(c.canRetry()){
					execute(c);
				} else {
					String message = "AsyncExecutor Task rejected. orgId:"+orgId+" task:"+task;
					logger.warn(message);
					F9RuntimeException fx = new F9RuntimeException(message);
					// Fails the command with rejected=true, calls onError if a handler remains,
					// and marks it completed.
					c.setRejectedError(fx);
				}
			}
        }    
    }

	/**
	 * @param orgId - The org id
	 * @param property - Thread configuration property
	 * @param defaultValue - value used when the property is not set
	 * @return The org specific property value if set, otherwise the general property value,
	 * otherwise the default value
	 */
	private int getProperty(String orgId, String property, int defaultValue) {
		try{
			if (entityUtil == null) {
				return defaultValue;
			}
			
			int val = -1;
			if (orgId != null) {
				// Example: for org 42 and async.max.threads, this reads "async.max.threads.42". A
				// web socket pool reads "async.max.threads.42_WS", and the fallback pool reads
				// "async.max.threads.Default".
				val = entityUtil.getInt(property + '.' + orgId, val);	
				
			}
			// -1 marks "not set". Any value of 0 or more, including 0, wins over the global
			// property.
			if (val >= 0) {
				return val;
			}
			
			return entityUtil.getInt(property, defaultValue);
        } catch (Exception ex) {
        	// Any lookup failure is logged, and the field default is used.
        	logger.error("Error while getting {} prop value. orgId={}", property, orgId, ex);
        }
		return defaultValue;
	}
	
	private int getMinimumThreads(String orgId) {
		return getProperty(orgId, MIN_THREADS, corePoolSize);
	}

	private int getMaximumThreads(String orgId) {
		return getProperty(orgId, MAX_THREADS, maximumPoolSize);
	}
	
	private int getMaxQueueSize(String orgId) {
		return getProperty(orgId, QUEUE_SIZE, queueSize);
	}
	
}
