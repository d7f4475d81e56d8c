/*
 * Callbacks that ExpandingThreadPool invokes around each task it runs.
 */
package com.syratec.core.concurrent;

public interface IExecutionHandler {

    void beforeExecute(Thread t, Runnable r);

    void afterExecute(Runnable r, Throwable t);
}
