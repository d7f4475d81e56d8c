package com.syratec.core.subscription;

import java.util.Map;

/**
 * Answer to whether a user is subscribed to a subscription, with that user's parameters when so.
 */
public class SubscriptionInfo {

    private final String id;
    private final String name;
    private final boolean subscribed;
    private final Map<SubscriptionParameter, Object> parameters;

    public SubscriptionInfo(String id, String name, boolean subscribed, Map<SubscriptionParameter, Object> parameters) {
        this.id = id;
        this.name = name;
        this.subscribed = subscribed;
        this.parameters = parameters;
    }
}
