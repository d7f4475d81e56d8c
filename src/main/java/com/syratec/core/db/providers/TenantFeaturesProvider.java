/*
 * Answers whether a tenant has a given TenantFeature. The tenant's feature ids are loaded with the
 * loadFeaturesByTenant query into a Guava LoadingCache whose entries expire five minutes after
 * loading. Ids that no enum constant matches are dropped, and load failures caught here produce an
 * empty set, so hasFeature then returns false.
 */
package com.syratec.core.db.providers;

import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.inf.acct.interfaces.TenantFeature;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

public class TenantFeaturesProvider {

    private static final ILogger LOG = Log4jLogger.build(TenantFeaturesProvider.class);
    private static final long CACHE_TTL = 5; // Minutes

    @Resource
    private ISQLDataEntity sqlDataEntity;

    @Resource(name = "loadFeaturesByTenant")
    private Query loadTenantFeaturesQuery;
    private LoadingCache<Long, Set<TenantFeature>> cache;

    /**
     * The cache is built in the constructor, but the loader reads the injected query and data
     * entity only when a tenant is first looked up.
     */
    public TenantFeaturesProvider() {
        final CacheLoader<Long, Set<TenantFeature>> cacheLoader = new CacheLoader<Long, Set<TenantFeature>>() {
            @Override
            public Set<TenantFeature> load(Long tenantId) {
                Set<TenantFeature> result = new HashSet<>();
                Map<String, Object> paramValues = new HashMap<>();
                paramValues.put("tenantId", tenantId);

                sqlDataEntity.select(
                        loadTenantFeaturesQuery, paramValues, data -> {
                            // A row whose id matches no feature leaves the set unchanged.
                            Optional<TenantFeature> feature = featureIdToEnumValue(data.getLong("tenant_feature_fk"));
                            if (feature.isPresent()) {
                                result.add(feature.get());
                            }
                        }
                );
                // Unmodifiable, so callers cannot alter the set that stays in the cache.
                return Collections.unmodifiableSet(result);
            }
        };

        this.cache = CacheBuilder.newBuilder()
                .expireAfterWrite(CACHE_TTL, TimeUnit.MINUTES)
                .build(cacheLoader);
    }

    private Optional<TenantFeature> featureIdToEnumValue(long featureId) {
        // Scans every enum constant per row and keeps the first one whose isOf accepts the id.
        return Arrays.stream(TenantFeature.values()).filter(feature -> feature.isOf(featureId)).findFirst();
    }

    private Set<TenantFeature> getFeatures(Long tenantId) {
        // Guava reports checked loader exceptions as ExecutionException; unchecked ones arrive as
        // UncheckedExecutionException and are not caught, and a null tenant id throws
        // NullPointerException.
        try {
            return this.cache.get(tenantId);
        } catch (ExecutionException e) {
            LOG.error("TenantFeaturesProvider.getFeatures(): Error while getting tenant features list", e);
            return Collections.emptySet();
        }
    }

    public boolean hasFeature(Long tenantId, TenantFeature feature) {
        return getFeatures(tenantId).contains(feature);
    }
}
