package com.syratec.core.data;

/**
 * Represents counter of a particular event/message in the
 * system. The total (field) number represents the count
 * of the associated event/message.
 * One IDataCounter has N delta counters than get reset
 * upon other objects on the same node fetching the data.
 * 
 */
public interface IDataCounter {
    
    public void setTimeToLiveSeconds(int timeToLiveSeconds);

    public int getTimeToLiveSeconds();
    
    /**
     * Depending on implementation could be significantly
     * less than total
     */
    public long deltaCount();

    /**
     * Heartbeat - a sync marker to mark the 
     * time - the delata counter is being used.
     * This is used to determine if counter is 
     * left hanging around too long,
     * and the data can be dropped and
     * the counter should only be considered 
     * since then.
     * 
     * seconds
     */
    public int deltaAgeInSeconds();

    /**
     * Reset delta clear count and 
     * update the sync counter/time ("heartbeat"")
     */
    public void clearDelta();
}
