/*
 * Stand-in for the in-house service-client library (com.syratec.service.client), which was never
 * shipped with these parts. The library trades the domain's session token for a cloud access
 * token at the cloud auth host named by the "cloudAuthHostname" parameter; that service can't be
 * had here, so the stand-in's provider hands on the current session token itself, read from the
 * supplier on every request. The second argument is not used by the stand-in.
 */
package com.syratec.service.client.auth.fat2cat;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.DomainFat;

import java.util.Map;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FatToCatAuthTokenProviderFactory {

    private static final Logger LOG = LogManager.getLogger(FatToCatAuthTokenProviderFactory.class);

    public AuthTokenProvider create(Map<String, String> params, Object unused, Supplier<DomainFat> domainFatSupplier) {
        LOG.info("create token provider for {}", params);
        return () -> domainFatSupplier.get().getToken();
    }
}
