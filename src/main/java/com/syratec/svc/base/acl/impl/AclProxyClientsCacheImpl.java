/*
 * Builds Retrofit UsersApi clients for each domain on top of the inherited ServiceClientsCache.
 * load turns a CacheKey's cloud URL and token provider into a client that runs on OkHttp and sends
 * bearer tokens. getServiceClient passes a domain id straight to the inherited getClient lookup.
 */
package com.syratec.svc.base.acl.impl;

import com.syratec.cloud.svc.common.ServiceClientsCache;
import com.syratec.service.client.HttpClientType;
import com.syratec.service.client.ServiceClientBuilder;
import com.syratec.service.client.auth.AuthType;
import com.syratec.services.acl.api.rest.retrofit2.UsersApi;
import com.syratec.svc.base.acl.interfaces.IAclProxyClientsCache;

import org.springframework.web.util.UriComponentsBuilder;

public class AclProxyClientsCacheImpl extends ServiceClientsCache<UsersApi> implements IAclProxyClientsCache {

    public AclProxyClientsCacheImpl() {
        super(UsersApi.class.getName());
    }

    @Override
    public UsersApi load(CacheKey key) {

        return (UsersApi) new ServiceClientBuilder(buildChatProxyBasePath(key.getCloudUrl()), UsersApi.class.getName())
                .setAuthTokenProvider(key.getTokenProvider())
                .setHttpClientType(HttpClientType.OKHTTP)
                .setAuthType(AuthType.BEARER)
                .build();
    }

    private String buildChatProxyBasePath(String apigeeUrl) {
        return UriComponentsBuilder.fromHttpUrl(apigeeUrl)
                .build().toString() + "/";
    }

    @Override
    public UsersApi getServiceClient(Long domainId) {
        return getClient(domainId);
    }
}
