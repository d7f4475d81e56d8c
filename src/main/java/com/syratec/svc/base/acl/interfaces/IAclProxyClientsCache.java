/*
 * Declares how to get a retrofit2 UsersApi client for one tenant id.
 */
package com.syratec.svc.base.acl.interfaces;

import com.syratec.services.acl.api.rest.retrofit2.UsersApi;

public interface IAclProxyClientsCache {
    UsersApi getServiceClient(Long tenantId);
}
