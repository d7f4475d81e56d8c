/*
 * Caches service clients of type T, keyed by cloud service URI and auth URI. getClient asks the
 * config provider for the domain's CloudConfiguration and wraps it in a CacheKey. On a miss, load
 * builds a client with ServiceClientBuilder using OkHttp, bearer auth and the config's token
 * provider. Domains with the same two URIs share one client.
 */
package com.syratec.cloud.svc.common;

import com.syratec.service.client.HttpClientType;
import com.syratec.service.client.ServiceClientBuilder;
import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Objects;

import javax.annotation.Resource;

import org.jetbrains.annotations.NotNull;

/**
 * Cache for service clients.
 *
 * @param <T> the type of the service client
 */
public class ServiceClientsCache<T> {

    /**
     * Eviction is by size only, with no expiry, so a client can outlive the 30-minute config entry
     * it was built from.
     */
    private static final int MAX_CACHE_SIZE = 20;

    @Resource(name = "cloudConfigProviderImpl")
    private ICloudConfigProvider cloudConfigurationProvider;

    protected static final class CacheKey {
        private final String cloudUrl;
        private final String authUrl;
        /**
         * Used only when building the client; it takes no part in equals or hashCode.
         */
        private final AuthTokenProvider tokenProvider;

        CacheKey(final CloudConfiguration config) {
            this.cloudUrl = config.getData().getServiceUri();
            this.authUrl = config.getData().getAuthUri();
            this.tokenProvider = config.getAuthTokenProvider();
        }

        public String getCloudUrl() {
            return this.cloudUrl;
        }

        public AuthTokenProvider getTokenProvider() {
            return tokenProvider;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CacheKey cacheKey = (CacheKey) o;
            // Because the token provider is ignored, a second domain with the same URIs gets the
            // client built with the first domain's token provider.
            return Objects.equals(cloudUrl, cacheKey.cloudUrl) &&
                    Objects.equals(authUrl, cacheKey.authUrl);
        }

        @Override
        public int hashCode() {
            return Objects.hash(cloudUrl, authUrl);
        }
    }

    private final String className;

    private final LoadingCache<CacheKey, T> cache = CacheBuilder.newBuilder()
            .maximumSize(MAX_CACHE_SIZE)
            .build(
                    new CacheLoader<CacheKey, T>() {
                        @Override
                        public T load(@NotNull CacheKey key) {
                            return ServiceClientsCache.this.load(key);
                        }
                    });

    /**
     * Constructs ServiceClientsCache.
     *
     * @param className class name of the service client
     */
    protected ServiceClientsCache(String className) {
        this.className = className;
    }

    @SuppressWarnings("unchecked")
    protected T load(final CacheKey key) {

        // The unchecked cast relies on ServiceClientBuilder producing a client of type T for the
        // given className.
        return (T) new ServiceClientBuilder(key.getCloudUrl(), className)
                .setAuthTokenProvider(key.getTokenProvider())
                .setHttpClientType(HttpClientType.OKHTTP)
                .setAuthType(AuthType.BEARER)
                .build();
    }

    /**
     * Each call goes through the config provider first, so an expired config yields a new CacheKey
     * that still matches the cached client when its URIs are unchanged.
     */
    protected T getClient(final Long domainId) {
        final CloudConfiguration config = cloudConfigurationProvider.getConfig(domainId);

        return cache.getUnchecked(new CacheKey(config));
    }
}
