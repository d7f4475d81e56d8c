package com.syratec.core.concurrent;

/**
 * Interface to be implemented by tasks run by ScheduledService
 */
public interface ScheduledTask {

    /**
     * Method will be called by ScheduledService when task is run.
     */
    public void run();

    /**
     * Method will be called by ScheduledService if task execution fails.
     *
     * @param exception exception that caused task execution to fail
     */
    public void onError(Throwable exception);

}
