/*
 * Passes each received security event straight to the injected lifecycle manager's
 * propogateSessionEvent, adding nothing of its own. The manager is wired by bean name, and the
 * setter must run before the first event.
 */
package com.syratec.core.security.service.web.impl;

import com.syratec.core.lifecycle.LifeCycleManager;
import com.syratec.core.security.ISecurityEventMessage;
import com.syratec.core.security.service.web.interfaces.ISessionEventsReplicator;

import javax.annotation.Resource;

public class SessionEventsReplicatorImpl implements ISessionEventsReplicator {
    // Spring Injected
    private LifeCycleManager lifeCycleManager;

    public LifeCycleManager getLifeCycleManager() {
        return lifeCycleManager;
    }

    @Resource(name = "lifeCycleManager")
    public void setLifeCycleManager(LifeCycleManager lifeCycleManager) {
        this.lifeCycleManager = lifeCycleManager;
    }
    
    @Override
    public void onSecurityEvent(ISecurityEventMessage event) {
        // Throws a NullPointerException if no lifecycle manager was injected.
        lifeCycleManager.propogateSessionEvent(event);
    }
}
