/*
 * Wraps a stored value with a timestamp read from the system clock when it is built. The data
 * store checks that timestamp against its TTL, and setTime lets a read or a caller restart the
 * expiry.
 */
package com.syratec.core.data.store;

import com.syratec.core.app.Clock;

public class HashMapValue {
    private long time;
    private Object value;
    
    public HashMapValue(Object value) {
        super();
        this.value = value;
        this.time = Clock.systemClock().read();
    }
    
    public long getTime() {
        return time;
    }
    
    /**
     * Any time is accepted, so a past time makes the entry expire sooner.
     */
    public void setTime(long time) {
        this.time = time;
    }
    
    public Object getValue() {
        return value;
    }
    
    /**
     * True when this timestamp is later than other's, or when other is null.
     */
    public boolean newerThan(HashMapValue other){
        if(other == null){
            return true;
        }
        
        // Equal timestamps count as not newer, so a tie returns false.
        return time > other.time;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("time=").append(time);
        sb.append(", value=").append(value);
        sb.append('}');
        return sb.toString();
    }
}
