/*
 * Resolves an organization's cloud configuration. On a cache miss it fetches the organization's
 * config data through the security query helper, builds an AuthTokenProvider from the config's
 * auth URI and a session-based token supplier, and pairs the two. Entries expire 30 minutes after
 * they are loaded, and getConfig is synchronized.
 */
package com.syratec.cloud.svc.common;

import com.syratec.core.app.SessionHolder;
import com.syratec.core.security.service.ISecurityQueryHelper;
import com.syratec.core.security.service.cloud.CloudConfigData;
import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.DomainFat;
import com.syratec.service.client.auth.fat2cat.FatToCatAuthTokenProviderFactory;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Resource;

public class CloudConfigProviderImpl implements ICloudConfigProvider {

    @Resource(name = "vccSecurityQueryHelper")
    private ISecurityQueryHelper vccSecurityQueryHelper;

    private static final int CACHE_TTL_MIN = 30;


    /**
     * The supplier reads SessionHolder each time it is invoked, not once when the provider is
     * built, so the token and org id come from the session current at that moment.
     */
    private final Supplier<DomainFat> domainFatProvider
            = () ->  new DomainFat(SessionHolder.getSession().getTokenId(), SessionHolder.getSession().getOrgId().toString());

    /*
        Per-domain configurations are cached and expire CACHE_TTL_MIN minutes after being loaded.
     */
    private final LoadingCache<Long, CloudConfiguration> configCache = CacheBuilder
            .newBuilder()
            .expireAfterWrite(CACHE_TTL_MIN, TimeUnit.MINUTES)
            .build(
                    new CacheLoader<Long, CloudConfiguration>() {
                        @Override
                        public CloudConfiguration load(Long orgId) {
                            // If this lookup or the next line throws, nothing is cached for the
                            // org, and the failure reaches getConfig's caller as an unchecked
                            // exception.
                            CloudConfigData cloudConfigData = vccSecurityQueryHelper.getFDMCloudConfigData(orgId);
                            String authUrl = cloudConfigData.getAuthUri();

                            Map<String, String> params = new HashMap<>();
                            // The auth hostname comes from the org's own config, so each org's
                            // token provider targets its own auth URI.
                            params.put("cloudAuthHostname", authUrl);
                            params.put("domainBased", "true");

                            AuthTokenProvider tokenProvider = new FatToCatAuthTokenProviderFactory().create(params, null, domainFatProvider);
                            return new CloudConfiguration(cloudConfigData, tokenProvider);
                        }
                    });


    @Override
    public synchronized CloudConfiguration getConfig(final Long domainId) {
        // On a miss this runs load above; on a hit it returns the same CloudConfiguration instance
        // until the entry expires.
        return configCache.getUnchecked(domainId);
    }
}
