package com.syratec.core.security;

import com.syratec.core.security.service.ISecurityService;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

/**
 * Logic to enable the access to security service. Extend this class (or related) to respond to
 * #{@link com.syratec.core.security.SecurityEventType type} of events.
 */
public abstract class AbstractSecurityEventListener implements ISecurityEventListener {
    private ISecurityService securityService;

    public ISecurityService getSecurityService() {
        return securityService;
    }

    @Resource(name="securityService")
    public void setSecurityService(ISecurityService securityService) {
        this.securityService = securityService;
    }

    @PostConstruct
    public void postInit() {
        securityService.addSecurityListener(this);
    }
}
