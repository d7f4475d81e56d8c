/*
 * Handle for one run scheduled by ScheduledService. It holds the generated id that keys the run's
 * ScheduledFuture in the service's map, plus start and expiry times stamped at scheduling and a
 * cancelled flag. The protected setters are filled in by the service.
 */
package com.syratec.core.concurrent;

import java.util.concurrent.ScheduledFuture;

public class ScheduledFutureAction {

    private String beanName;
    private String FutureId;
    private long startTime;
    private long expiryTime;
    private boolean cancelled;

    ScheduledFuture<?> future = null;

    /**
     * Becomes negative once the expiry has passed. For example, with expiry 1000 ms after start, a
     * call 1500 ms after start returns -500.
     */
    public long getMillisRemaining() {
        return this.expiryTime - System.currentTimeMillis();
    }

    public ScheduledFutureAction() {
    }

    protected ScheduledFutureAction(String beanName, String futureId, long startTime, long expiryTime) {
        super();
        this.beanName = beanName;
        this.FutureId = futureId;
        this.startTime = startTime;
        this.expiryTime = expiryTime;
    }

    /**
     * Only sets the flag. The scheduled task is stopped by ScheduledService.cancel, which cancels
     * the future and then calls this.
     */
    public void cancel() {
        if (!cancelled)
            this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    protected void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public long getStartTime() {
        return startTime;
    }

    protected void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    protected String getFutureId() {
        return FutureId;
    }

    protected void setFutureId(String futureId) {
        FutureId = futureId;
    }

    private String getBeanName() {
        return beanName;
    }

    protected void setBeanName(String beanName) {
        this.beanName = beanName;
    }

}
