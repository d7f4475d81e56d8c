/*
 * Hazelcast membership listener that only traces events; it keeps no state and changes nothing.
 */
package com.syratec.core.throttle.concurrency;

import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Listener implementation for various grid events.
 */
public class GridListener implements MembershipListener {
    private static final Logger logger = LogManager.getLogger(GridListener.class);

    public GridListener() {
        // The constructor and each callback call Log4j's entry, which logs at trace level, so the
        // events are only visible with tracing enabled.
        logger.entry("GridListener.constructor");
    }

    @Override
    public void memberAdded(MembershipEvent membershipEvent) {
        // Added, removed and attribute-change events are all handled the same way, by logging the
        // event object.
        logger.entry("memberAdded", membershipEvent);
    }

    @Override
    public void memberRemoved(MembershipEvent membershipEvent) {
        logger.entry("memberRemoved", membershipEvent);
    }

    @Override
    public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent) {
        logger.entry("memberAttributeChanged", memberAttributeEvent);
    }
}
