/*
 * Mutable value object describing one application state transition: the new state, the previous
 * state and a timestamp in milliseconds.
 */
package com.syratec.core.lifecycle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * lifecycle events are generated during Spring startup and in the shutdown hook
 */
public class StateChangeEvent
{
    private static final Logger logger= LogManager.getLogger(StateChangeEvent.class);

    protected AppState state;
    protected AppState previousState;
    protected long timestamp;

    /**
     * Leaves both states null and the timestamp at 0 until the setters are called.
     */
    public StateChangeEvent()
    {
        logger.entry();
    }

    public StateChangeEvent(AppState state, AppState previousState, long timestamp)
    {
        logger.entry(state, previousState, timestamp);
        this.state = state;
        this.previousState = previousState;
        this.timestamp = timestamp;
    }

    /**
     * The previous state stays null, and the timestamp is taken from the clock at construction
     * rather than supplied by the caller.
     */
    public StateChangeEvent(AppState state)
    {
        logger.entry(state);
        this.state = state;
        this.timestamp = System.currentTimeMillis();
    }

    public AppState getState()
    {
        return state;
    }

    public void setState(AppState state)
    {
        logger.entry(state);
        this.state = state;
    }

    public AppState getPreviousState()
    {
        return previousState;
    }

    public void setPreviousState(AppState previousState)
    {
        this.previousState = previousState;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    @Override
    public String toString()
    {
        // For example, timestamp 1000 moving from STARTED to STOPPED prints "StateChangeEvent
        // timestamp: 1000 previousState: STARTED state:STOPPED".
        return new StringBuilder("StateChangeEvent timestamp: ").append(timestamp)
                .append(" previousState: ").append(previousState)
                .append(" state:").append(state).toString();
    }
}
