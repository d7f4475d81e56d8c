package com.syratec.core.status.data;

import java.util.Collection;

/**
 * This is a class returned from web-service to pass back to Agent UI server status data.
 *
 */
public class ChannelStatuses {
    /**
     * Collection of channels that are now available.
     */
    private Collection<String> availableChannels;
    /**
     * Channels the user has permission for whose backing services are currently down.
     */
    private Collection<String> unavailableChannels;

    /**
     * Null until setAvailableChannelsCollection is called. A channel the user lacks permission for appears
     * in neither list.
     */
    public Collection<String> getAvailableChannelsCollection() {
        return availableChannels;
    }

    public void setAvailableChannelsCollection(Collection<String> availableChannelsCollection) {
        this.availableChannels = availableChannelsCollection;
    }

    public Collection<String> getUnavailableChannelsCollection() {
        return unavailableChannels;
    }

    public void setUnavailableChannelsCollection(Collection<String> unavailableChannelsCollection) {
        this.unavailableChannels = unavailableChannelsCollection;
    }
}
