package com.syratec.core.subscription;

import java.util.Map;

/**
 * One user's subscription: when it was made (ms) and its parameters, e.g. its DURATION.
 */
public class SubscriptionData {

    private final long timestamp;
    private final Map<SubscriptionParameter, Object> parameters;

    public SubscriptionData(long timestamp, Map<SubscriptionParameter, Object> parameters) {
        this.timestamp = timestamp;
        this.parameters = parameters;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<SubscriptionParameter, Object> getParameters() {
        return parameters;
    }
}
