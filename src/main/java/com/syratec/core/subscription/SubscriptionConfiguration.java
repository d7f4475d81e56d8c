/*
 * Settings for one subscription, filled through constructors or setters. updateIntervalSeconds
 * decides the mode, and subscriptionTTLSeconds both sets the default subscriber duration and, when
 * zero or less, turns expiry off. eventId is the key under which the web socket filter finds this
 * configuration.
 */
package com.syratec.core.subscription;

public class SubscriptionConfiguration {
    private String id;
    private String name;
    private boolean individual = false;
    /**
     * Any value above zero selects polling; the default -1, or zero, selects pushing. For example,
     * 30 gives polling.
     */
    private long updateIntervalSeconds = -1;
    /**
     * Multiplied by 1000 when it becomes a subscriber's default DURATION, so 3600 gives 3600000
     * ms.
     */
    private long subscriptionTTLSeconds = 3600L;
    /**
     * Defaults to 0 when not set. Configurations sharing an event id overwrite each other in the
     * web socket filter's lookup.
     */
    private int eventId;

    public SubscriptionConfiguration() {
    }

    public SubscriptionConfiguration(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public SubscriptionConfiguration(String id, String name, boolean individual, long updateIntervalSeconds, long subscriptionTTLSeconds) {
        this.id = id;
        this.name = name;
        this.individual = individual;
        this.updateIntervalSeconds = updateIntervalSeconds;
        this.subscriptionTTLSeconds = subscriptionTTLSeconds;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SubscriptionMode getMode() {
        return (updateIntervalSeconds > 0? SubscriptionMode.POLLING : SubscriptionMode.PUSHING);
    }

    public boolean isIndividual() {
        return individual;
    }

    public void setIndividual(boolean individual) {
        this.individual = individual;
    }

    public long getUpdateIntervalSeconds() {
        return updateIntervalSeconds;
    }

    public void setUpdateIntervalSeconds(long updateInterval) {
        this.updateIntervalSeconds = updateInterval;
    }

    public long getSubscriptionTTLSeconds() {
        return subscriptionTTLSeconds;
    }

    public void setSubscriptionTTLSeconds(long subscriptionTTL) {
        this.subscriptionTTLSeconds = subscriptionTTL;
    }

    public boolean neverExpire() {
        // Zero counts as never expiring, not as expiring at once.
        return subscriptionTTLSeconds <= 0;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    @Override
    public String toString() {
        return "SubscriptionConfiguration{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", individual=" + individual +
                ", updateIntervalSeconds=" + updateIntervalSeconds +
                ", subscriptionTTLSeconds=" + subscriptionTTLSeconds +
                ", eventId=" + eventId +
                '}';
    }
}
