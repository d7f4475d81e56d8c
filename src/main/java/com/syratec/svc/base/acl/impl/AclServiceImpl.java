/*
 * Returns the current user's ACL permissions for a domain through an invoker built from a factory
 * bean. Spring calls setApplicationContext before the PostConstruct init, which resolves the
 * factory from that context. listCurrentUserPermissions then creates an invoker per call and logs
 * any exception, returning null instead.
 */
package com.syratec.svc.base.acl.impl;

import com.syratec.core.app.SpringBeansHelper;
import com.syratec.services.acl.api.rest.retrofit2.model.PermissionsRefList;
import com.syratec.svc.base.acl.interfaces.IAclService;
import com.syratec.svc.base.acl.interfaces.IAclServiceInvoker;
import com.syratec.svc.base.acl.interfaces.IAclServiceInvokerFactory;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AclServiceImpl implements IAclService, ApplicationContextAware {
    private static final Logger LOG = LogManager.getLogger(AclServiceImpl.class);

    /**
     * Used only by init; it stays null until Spring calls the setter below.
     */
    private ApplicationContext applicationContext;
    private IAclServiceInvokerFactory aclServiceInvokerFactory;

    /**
     * The invoker factory is looked up by bean name once the context is set. If it stays null,
     * every call below ends in the catch and returns null.
     */
    @PostConstruct
    void init() {
        aclServiceInvokerFactory = (IAclServiceInvokerFactory) SpringBeansHelper.safeCreateBean(applicationContext, "aclServiceInvokerFactory", LOG);
    }

    @Override
    public PermissionsRefList listCurrentUserPermissions(Long domainID) {
        try {
            // A fresh invoker is built on every call, scoped to the given domain ID.
            IAclServiceInvoker iAclServiceInvoker = aclServiceInvokerFactory.create(domainID);
            return iAclServiceInvoker.listCurrentUserPermissions();
        } catch (Exception e) {
            LOG.error("Error from ACL Permission Service", e);
            return null;
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
