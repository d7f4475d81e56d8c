/*
 * Builds an AclServiceInvoker for a domain by taking that domain's UsersApi client from the
 * injected cache and pairing it with the domain id as a string.
 */
package com.syratec.svc.base.acl.impl;

import com.syratec.services.acl.api.rest.retrofit2.UsersApi;
import com.syratec.svc.base.acl.interfaces.IAclProxyClientsCache;
import com.syratec.svc.base.acl.interfaces.IAclServiceInvokerFactory;

import javax.annotation.Resource;

public class AclServiceInvokerFactory implements IAclServiceInvokerFactory {

    @Resource(name = "aclProxyClientsCache")
    private IAclProxyClientsCache aclProxyClientsCache;

    @Override
    public AclServiceInvoker create(Long domainId) {
        UsersApi usersApi = aclProxyClientsCache.getServiceClient(domainId);
        // String.valueOf turns a null domainId into the string "null" instead of throwing.
        return new AclServiceInvoker(String.valueOf(domainId), usersApi);
    }

}
