/*
 * Maps token ids to session ids by hashing each with HashSessionIdGenerator and memoizing the
 * result in a Guava LoadingCache. The cache drops entries unused for 60 seconds. getSessionId
 * returns null for a null or empty token, and also when the loader fails, after logging the error.
 */
package com.syratec.core.security.service;

import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class SessionIdCache {
    private static final ILogger LOG = Log4jLogger.build(SessionIdCache.class);
    private static final long CACHE_TTL = 60;

    /**
     * expireAfterAccess means every lookup restarts the 60-second timer, so a token read at least
     * once a minute stays cached and is hashed only once.
     */
    private LoadingCache<String, String> sessionIdCache = CacheBuilder.newBuilder()
            .expireAfterAccess(CACHE_TTL, TimeUnit.SECONDS)
            .build(new CacheLoader<String, String>() {
                @Override
                public String load(final String tokenId) {
                    return computeSessionId(tokenId);
                }
            });

    public String getSessionId(final String tokenId) {
        if (Strings.isNullOrEmpty(tokenId)) {
            return null;
        }
        try {
            return sessionIdCache.get(tokenId);
        } catch (ExecutionException ex){
            LOG.error("Error occurred on getting session id", ex);
            return null;
        }
    }
    
    private String computeSessionId(final String tokenId) {
        return HashSessionIdGenerator.computeSessionId(tokenId);
    }
}
