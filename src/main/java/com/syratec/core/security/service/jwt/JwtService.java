/*
 * Verifies signed JWTs against the issuers a domain trusts and turns valid tokens into login data
 * or service sessions. Two Guava caches built in postInit feed verification. The first maps a
 * domain id to its trusted issuer strings. The second maps an issuer to a JWK provider at that
 * issuer's jwks.json URL. verifyToken resolves the signing key from the token's key id and issuer,
 * and returns null on any failure. buildService2ServiceSession and parseToken both depend on it,
 * so postInit (or the two setters) must have run before either is called.
 */
package com.syratec.core.security.service.jwt;

import com.auth0.jwk.GuavaCachedJwkProvider;
import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;
import com.auth0.jwk.UrlJwkProvider;
import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.syratec.core.app.Session;
import com.syratec.core.security.data.UserPrincipalBuilder;
import com.syratec.core.security.service.ISecurityQueryHelper;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.security.service.auth.data.Metadata;
import com.syratec.core.util.IDConvertor;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolver;
import io.jsonwebtoken.impl.DefaultClock;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class JwtService {

    private static final Logger logger = LogManager.getLogger(JwtService.class);
    private static final String SLASH = "/";
    private static final String WELL_KNOWN_JWKS_JSON = ".well-known/jwks.json";
    public static final String SERVICE_2_SERVICE = "Service2Service";
    private static final String USERNAME_CLAIM = "username";
    private static final String DOMAIN_ID_CLAIM = "domainId";
    /**
     * 24 * 60 = 1440 minutes, so with TimeUnit.MINUTES a domain's issuer list is reloaded a day
     * after it was loaded.
     */
    private static final Long DOMAIN_CACHE_EXPIRATION_TIME = 24 * 60L;
    private static final Long DOMAIN_CACHE_MAX_SIZE = 1000L;


    @Resource
    private ISecurityService securityService;

    @Resource(name = "idConvertor")
    private IDConvertor idConvertor;

    @Resource(name = "vccSecurityQueryHelper")
    private ISecurityQueryHelper vccSecurityQueryHelper;

    /**
     * Keyed by domain (org) id; filled lazily by the query helper on first lookup of each id.
     */
    private LoadingCache<Long, List<String>> cacheOfIssuersPerDomain;
    /**
     * Keyed by issuer string; an empty Optional marks an issuer whose URL could not be built.
     */
    private LoadingCache<String, Optional<JwkProvider>> cacheOfIssuersCert;

    /**
     * Runs after resource injection, so the loaders can reach vccSecurityQueryHelper; verifyToken
     * would hit null caches if called before this.
     */
    @PostConstruct
    void postInit() {
        CacheLoader<Long, List<String>> domainLoader = new CacheLoader<Long, List<String>>() {
            @Override
            public List<String> load(Long domainId) {
                return vccSecurityQueryHelper.getCloudTrustedIssuersForDomain(domainId);
            }
        };

        cacheOfIssuersPerDomain = CacheBuilder.newBuilder()
                .expireAfterWrite(DOMAIN_CACHE_EXPIRATION_TIME, TimeUnit.MINUTES)
                .maximumSize(DOMAIN_CACHE_MAX_SIZE)
                .build(domainLoader);

        // Turns an issuer into its JWKS URL. "a/b" and "a/b/" both become
        // "a/b/.well-known/jwks.json", and a key already ending in ".well-known/jwks.json" is used
        // as is.
        CacheLoader<String, Optional<JwkProvider>> certLoader = new CacheLoader<String, Optional<JwkProvider>>() {
            @Override
            public Optional<JwkProvider> load(String key) {
                try {
                    String url = key;
                    if (!key.endsWith(WELL_KNOWN_JWKS_JSON)){
                        if (!key.endsWith(SLASH)){
                            url+=SLASH;
                        }
                        url += WELL_KNOWN_JWKS_JSON;
                    }
                    // A malformed URL yields Optional.empty, which the cache keeps for the hour
                    // like any other value, so that issuer is not retried until expiry.
                    return Optional.of(new GuavaCachedJwkProvider(
                            new UrlJwkProvider(new URL(url))));
                } catch (MalformedURLException ignored) {/* ignored intentionally */}
                return Optional.empty();
            }
        };
        cacheOfIssuersCert = CacheBuilder.newBuilder()
                .expireAfterWrite(1, TimeUnit.HOURS)
                .build(certLoader);

    }

    /**
     * Only decodes, with no signature check; text JWT.decode cannot parse makes it throw
     * JWTDecodeException.
     */
    public static boolean isTokenJwt(String token) {
        return JWT.decode(token) != null;
    }

    /**
     * A missing claim gives an empty list, and a String gives a one-element list. A Collection
     * gives one entry per element, with null elements kept as null. Any other value gives its
     * toString, e.g. roles [a, b] gives [a, b] and 5 gives ["5"].
     */
    public static List<String> getValuesList(String attribute, Claims claims) {
        if (claims.containsKey(attribute)) {
            Object attr = claims.get(attribute);
            if (attr instanceof String)
                return Arrays.asList(attr.toString());
            Object value = attr;
            Stream<?> values = value instanceof Collection
                    ? ((Collection) value).stream()
                    : Stream.of(value);
            return values.map(object -> Objects.toString(object, null))
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Hex of the hash read as an unsigned number, so leading zero digits are lost. A hash starting
     * with byte 0x0f gives 63 characters instead of 64. Returns "" if SHA-256 is unavailable.
     */
    private static String convertToSha256(String token) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(token.getBytes(StandardCharsets.UTF_8));
            BigInteger bigInteger = new BigInteger(1, hash);
            return bigInteger.toString(16);
        } catch (NoSuchAlgorithmException ex) {
            logger.catching(ex);
        }
        return "";
    }

    /**
     * Returns the verified claims, or null for any parse, signature, expiry or key-lookup failure,
     * each of which is logged by the outer catch.
     */
    private Claims verifyToken(String token, Long orgId) {

        Claims claims = null;
        try {
            // DefaultClock makes expiry and not-before checks use the current system time.
            claims = Jwts
                    .parserBuilder()
                    .setClock(DefaultClock.INSTANCE)
                    .setSigningKeyResolver(new SigningKeyResolver() {
                        public Key resolveSigningKey(JwsHeader jwsHeader, Claims claims) {
                            return getKey(jwsHeader.getKeyId(), claims.getIssuer());
                        }

                        // Reached only for tokens whose body is not a claims object; the exception
                        // ends in the outer catch, giving null.
                        public Key resolveSigningKey(JwsHeader jwsHeader, String payload) {
                            throw new UnsupportedOperationException();
                        }

                        // Yields null when the issuer is not in orgId's trusted list or the key id
                        // is unknown, leaving the parser with no key for this token.
                        Key getKey(String keyId, String issuer) {
                            Key publicKey = null;
                            try {
                                // getUnchecked wraps loader failures in unchecked exceptions
                                // rather than JwkException, so those skip the inner catch and
                                // reach the outer one.
                                List<String> trustedIssuers = cacheOfIssuersPerDomain.getUnchecked(orgId);
                                // Exact string match, so an issuer differing only by a trailing
                                // slash is not trusted.
                                if (trustedIssuers.contains(issuer)) {
                                    //TODO check for null, Optional
                                    publicKey = cacheOfIssuersCert.getUnchecked(issuer)
                                            .orElseThrow(() -> new JwkException("no issuer"))
                                            .get(keyId)
                                            .getPublicKey();
                                }
                            } catch (JwkException e) {
                                logger.warn("Unable to find public key with id: {}", keyId, e);
                            }
                            return publicKey;
                        }
                    })
                    .build().parseClaimsJws(token).getBody();
        } catch (Exception e) {
            logger.error("some error with jwt {}", e.getMessage(), e);
        }
        return claims;
    }

    /**
     * Returns null unless the token verifies for orgId and its roles claim contains
     * Service2Service. orgId drives issuer lookup, tenant and metadata, while domainId is only
     * copied into the principal.
     */
    public Session buildService2ServiceSession(String token, String domainId, Long orgId) {
        Claims claims = verifyToken(token, orgId);
        if (claims != null) {
            List<String> roles = JwtService.getValuesList("roles", claims);
            if (roles != null && roles.contains(SERVICE_2_SERVICE)) {
                // The token id is the SHA-256 hex of the whole token string, not the token itself.
                UserPrincipalBuilder userPrincipalBuilder = new UserPrincipalBuilder()
                        .setId(claims.getId())
                        .setAuthorities(Arrays.<GrantedAuthority>asList(new SimpleGrantedAuthority(SERVICE_2_SERVICE)))
                        .setUsername(SERVICE_2_SERVICE)
                        .setTokenId(JwtService.convertToSha256(token))
                        .setAuthenticated(true)
                        .setDomainId(domainId)
                        .setOrgId(orgId);

                // IDConvertor.NULL_ID means orgId has no SCC tenant; only otherwise is the
                // principal marked as SCC with that tenant.
                Long tenantId = idConvertor.getSCCTenantId(orgId);
                if (!IDConvertor.NULL_ID.equals(tenantId)) {
                    userPrincipalBuilder.setSccTenantId(tenantId);
                    userPrincipalBuilder.setScc(true);
                }
                final Session session = Session.SessionBuilder.build();
                session.setUserPrincipal(userPrincipalBuilder.build());
                // The farm id comes from orgId's metadata and is set after the principal.
                Metadata metadata = this.securityService.getMetadata(orgId);

                session.setFarmId(metadata.getFarmId());
                return session;
            } else {
                logger.debug("wrong role");
            }
        } else {
            logger.debug("no claims");
        }
        return null;
    }

    /**
     * Returns null unless the token verifies against the trusted issuers of the domain its
     * domainId claim names. The username claim names the user to log in.
     */
    public JwtParsedInfo parseToken(String token) {
        Long domainId;
        try {
            // The domain id is read from the still unverified payload, only to pick which issuers
            // may sign; verifyToken then checks the signature. A missing claim gives null.
            domainId = JWT.decode(token).getClaim(DOMAIN_ID_CLAIM).asLong();
        } catch (JWTDecodeException e) {
            logger.debug("malformed token");
            return null;
        }
        if (domainId == null) {
            logger.debug("no domain id");
            return null;
        }
        Claims claims = verifyToken(token, domainId);
        if (claims == null) {
            logger.debug("no claims");
            return null;
        }
        // The username is null when the verified claims lack a username claim.
        return new JwtParsedInfo(claims.get(USERNAME_CLAIM, String.class), domainId);
    }

    /**
     * Package-private cache replacements; a cache set after postInit is used by verifyToken, while
     * one set before it would be overwritten by postInit.
     */
    void setCacheOfIssuersCert(LoadingCache<String, Optional<JwkProvider>> cacheOfIssuersCert) {
        this.cacheOfIssuersCert = cacheOfIssuersCert;
    }


    void setCacheOfIssuersPerDomain(LoadingCache<Long, List<String>> cacheOfIssuersPerDomain) {
        this.cacheOfIssuersPerDomain = cacheOfIssuersPerDomain;
    }

}
