/*
 * Creates named thread pools, tracks registered pools, and shuts them down one at a time, with an
 * optional wait in seconds, or all together through stop. Shutdown methods take any
 * ExecutorService, registered or not.
 */
package com.syratec.core.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public interface IAsyncMonitor {
	ScheduledExecutorService createScheduledExecutorService(int poolSize, String threadNamePrefix);
	ExecutorService createExecutorService(int poolSize, String threadNamePrefix);
	ExecutorService createLimitedCachedExecutorService(String threadNamePrefix, int coreSize, int maxPoolSize, 
			int queueCapacity, boolean reject);
	void registerExecutorService(ExecutorService executorService);
	void unregisterExecutorService(ExecutorService executorService);
	
	void shutdownExecutorService(ExecutorService executorService);
	void shutdownExecutorService(ExecutorService executorService, long secondsToWaitForShutdown);
	void stop();
}
