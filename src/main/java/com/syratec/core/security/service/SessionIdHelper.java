/*
 * Static entry point that routes every caller through one shared SessionIdCache, so a session id
 * computed for a token is reused across the process.
 */
package com.syratec.core.security.service;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

public class SessionIdHelper {
    private static final SessionIdCache sessionIdCache = new SessionIdCache();
    private SessionIdHelper(){}

    public static String getSessionId(final String tokenId) {
        return sessionIdCache.getSessionId(tokenId);
    }

    public static Collection<String> getSessionsIds(final Collection<String> tokens) {
        if (tokens == null || tokens.isEmpty()) {
            return Collections.emptyList();
        }
        // The result keeps the input order and size: a null or empty token gives a null entry in
        // its place rather than being dropped.
        return tokens.stream().map(tokenId -> getSessionId(tokenId)).collect(Collectors.toList());
    }

}
