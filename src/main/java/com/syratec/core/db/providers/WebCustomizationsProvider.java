/*
 * Returns the web customization entries for a domain (application key, enabled flag, JS and CSS
 * URLs). They are loaded with the loadWebCustomizations query, with the domain id bound as
 * "orgId", and cached per domain in a Guava LoadingCache that expires entries five minutes after
 * they are written.
 */
package com.syratec.core.db.providers;

import com.syratec.cc.interfaces.WebCustomizationValue;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

public class WebCustomizationsProvider {
    private static final ILogger LOG = Log4jLogger.build(WebCustomizationsProvider.class);

    @Resource(name = "loadWebCustomizations")
    private Query loadWebCustomizations;

    @Resource
    private ISQLDataEntity sqlDataEntity;

    private static final int CACHE_TTL = 5; // Minutes

    private LoadingCache<String, Set<WebCustomizationValue>> cache;

    public WebCustomizationsProvider() {
        final CacheLoader<String, Set<WebCustomizationValue>> cacheLoader = new CacheLoader<String, Set<WebCustomizationValue>>() {
            @Override
            public Set<WebCustomizationValue> load(String domainId) {
                Set<WebCustomizationValue> result = new HashSet<>();
                Map<String, Object> paramValues = new HashMap<>();
                paramValues.put("orgId", domainId);

                sqlDataEntity.select(
                        loadWebCustomizations, paramValues, data -> {
                            WebCustomizationValue value = new WebCustomizationValue(data.getInt("application_key"),
                                            data.getBoolean("enabled"),
                                            data.getString("js_url"),
                                            data.getString("css_url"));
                            // Each row becomes one entry; an empty result caches an empty set.
                            result.add(value);
                        }
                );
                // Unmodifiable, so callers cannot alter the set held in the cache.
                return Collections.unmodifiableSet(result);
            }
        };

        // Expiry counts from the load, not from the last read, so frequently read domains are
        // still reloaded every five minutes.
        this.cache = CacheBuilder.newBuilder()
                .expireAfterWrite(CACHE_TTL, TimeUnit.MINUTES)
                .build(cacheLoader);
    }

    public Set<WebCustomizationValue> getWebCustomizations(String domainId) {

        // A failed load is not cached, so after the empty set is returned the next call queries
        // again.
        try {
            return this.cache.get(domainId);
        } catch (ExecutionException e) {
            LOG.error("WebCustomizationsProvider.getWebCustomizations(): Error while getting customizations list", e);
            return Collections.emptySet();
        }
    }
}
