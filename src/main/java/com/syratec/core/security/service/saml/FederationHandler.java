/*
 * Handles the start of a SAML login for a domain. handleRequest strips the context path from the
 * request URI and maps the rest to a cache key "partitionId~idpName" via getKey. It loads that
 * domain's SSO settings through a Guava loading cache, builds a SAML message context from the
 * metadata manager, and sends an authentication request over the HTTP-POST binding, with the
 * original query string carried in RelayState. On a cache miss, the loader picks the per-IDP or
 * the single-IDP settings lookup based on the domain's farm version, and it throws
 * F9RuntimeException with an HTTP status when settings are missing or have no issuer. Failures
 * reach the caller as F9RuntimeException.
 */
package com.syratec.core.security.service.saml;

import com.syratec.core.common.Version;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.service.VCCSecurityQueryHelper;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.util.ExceptionUtils;
import com.syratec.util.StrUtils;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.springframework.security.saml.context.SAMLContextProvider;
import org.springframework.security.saml.context.SAMLMessageContext;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.websso.WebSSOProfile;
import org.springframework.security.saml.websso.WebSSOProfileOptions;
import org.springframework.web.HttpRequestHandler;

public class FederationHandler implements HttpRequestHandler {
    private static final ILogger LOG = Log4jLogger.build(FederationHandler.class);
    /**
     * The old form carries no IDP name: "/saml/sp/42/alias/sp1" maps to the key "42~default".
     */
    public static final Pattern SP_RESOURCE_URI_PATTERN_OLD = Pattern.compile("^/saml/sp/([\\d]+)/alias/([\\w]+)");
    /**
     * The new form names the IDP: "/saml/sp/42/corp/alias/sp1" maps to "42~corp". Because \w is
     * used, names containing hyphens or dots do not match.
     */
    public static final Pattern SP_RESOURCE_URI_PATTERN_NEW = Pattern.compile("^/saml/sp/([\\d]+)/([\\w]+)/alias/([\\w]+)");
    private static final String GENERIC_ERROR_MSG = "Failed to handle federation request";
    private static final String DEFAULT = "default";
    private static final String SPLITTER = "~";
    /**
     * Farms at or above this version look up settings by IDP name.
     */
    private static final Version MULTIPLE_IDP_VERSION = new Version("11.0");

    @Resource(name = "vccSecurityQueryHelper")
    private VCCSecurityQueryHelper vccSecurityQueryHelper;

    @Resource(name = "contextProvider")
    private SAMLContextProvider contextProvider;

    @Resource(name = "webSSOProfile")
    private WebSSOProfile webSSOProfile;

    @Resource(name = "metadata")
    private Five9DatabaseMetadataManager metadataManager;

    private LoadingCache<String, DomainSSOSettings> orgIDPCache;

    @PostConstruct
    public void init() {
        // Entries expire five minutes after loading, so a settings change may take that long to be
        // seen. Guava does not cache a load that throws, so a failed lookup is retried on the next
        // request.
        this.orgIDPCache = CacheBuilder.newBuilder()
                .concurrencyLevel(1)
                .expireAfterWrite(5, TimeUnit.MINUTES)
                .build(
                        new CacheLoader<String, DomainSSOSettings>() {
                            @Override
                            public DomainSSOSettings load(String key) {
                                // Keys come only from getKey as "<digits>~<name>", so the split
                                // yields two parts and the parse succeeds. On a multi-IDP farm,
                                // the "default" from an old-form URL is passed on as the IDP name.
                                String[] keyArr = key.split(SPLITTER);
                                long partitionId = Long.parseLong(keyArr[0]);

                                // Each cache miss also queries the farm version through
                                // isMultipleIdpEnabled.
                                DomainSSOSettings ssoSettings = isMultipleIdpEnabled(partitionId) ? vccSecurityQueryHelper.getDomainSSOProviderSettingsByDomainIdAndIdpName(partitionId, keyArr[1])
                                        : vccSecurityQueryHelper.getDomainSSOSettings(partitionId);

                                if (ssoSettings == null) {
                                    LOG.warn("Failed to load SSO settings for partitionId={}", partitionId);
                                    // Thrown inside load, so Guava wraps it in
                                    // UncheckedExecutionException, which handleRequest unwraps.
                                    throw new F9RuntimeException(HttpServletResponse.SC_BAD_REQUEST, "Failed to load SSO settings");
                                }

                                if (StrUtils.isBlank(ssoSettings.getIssuerURL())) {
                                    LOG.warn("SSO is requested but was not configured for partitionId={}", partitionId);
                                    throw new F9RuntimeException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "SSO is not configured for the domain");
                                }

                                return ssoSettings;
                            }
                        }
                );
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Gives the path relative to the web app; with the context "/app",
        // "/app/saml/sp/42/alias/sp1" becomes "/saml/sp/42/alias/sp1".
        String uri = request.getRequestURI().replaceFirst(request.getContextPath(), "");

        try {
            String key = getKey(uri);
            // A path that matches neither pattern gets a 404 without touching the cache.
            if(StringUtils.isBlank(key)) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            DomainSSOSettings ssoSettings = orgIDPCache.get(key);
            SAMLMessageContext context = getContext(ssoSettings, request, response);

            WebSSOProfileOptions webSSOProfileOptions = createSSOOptions(ssoSettings, context, request);
            webSSOProfile.sendAuthenticationRequest(context, webSSOProfileOptions);
        } catch (UncheckedExecutionException e) {
            // The loader's exception is found in the cause and handed to throwIfInstance with
            // F9RuntimeException. Anything it does not throw is reported as a generic 500.
            ExceptionUtils.throwIfInstance(e.getCause(), F9RuntimeException.class);
            throw new F9RuntimeException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, GENERIC_ERROR_MSG, e);
        } catch (Exception e) {
            // Any other failure is logged and reported as a generic 500.
            LOG.catching(e);
            throw new F9RuntimeException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, GENERIC_ERROR_MSG, e);
        }
    }

    private SAMLMessageContext getContext(DomainSSOSettings ssoSettings, HttpServletRequest request, HttpServletResponse response)
            throws ExecutionException, MetadataProviderException {
        String idpEntityId = ssoSettings.getIssuerURL();
        // Registers the IDP entity id with the metadata manager before its descriptors are looked
        // up below.
        metadataManager.registerProvider(idpEntityId);

        SAMLMessageContext context = contextProvider.getLocalEntity(request, response);

        EntityDescriptor spMetadata = metadataManager.getEntityDescriptor(context.getLocalEntityId());
        // The SP entity is the one contextProvider resolves from the request. If it has no
        // metadata, the result is a 400.
        if (spMetadata == null) {
            throw new F9RuntimeException(HttpServletResponse.SC_BAD_REQUEST,
                    "SP '" + context.getLocalEntityId() + "' not found");
        }

        // Uses the first role descriptor of the SP entity as the local role.
        context.setLocalEntityRoleMetadata(spMetadata.getRoleDescriptors().get(0));

        // An issuer that is set but not found in the metadata gives a 500.
        EntityDescriptor idpMetadata = metadataManager.getEntityDescriptor(idpEntityId);
        if(idpMetadata == null) {
            throw new F9RuntimeException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "IDP '" + idpEntityId + "' is not registered");
        }

        context.setPeerEntityRoleMetadata(idpMetadata.getRoleDescriptors().get(0));

        ExtendedMetadata extIdpMetadata = metadataManager.getExtendedMetadata(idpEntityId);
        context.setPeerExtendedMetadata(extIdpMetadata);

        return context;
    }

    private WebSSOProfileOptions createSSOOptions(DomainSSOSettings ssoSettings, SAMLMessageContext context, HttpServletRequest request) {
        WebSSOProfileOptions options = new WebSSOProfileOptions();
        options.setIncludeScoping(false);
        //The authentication request is sent with the HTTP POST binding
        options.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        // Uses the domain's configured NameID format, which may be null.
        options.setNameID(ssoSettings.getNameIdFormat());

        // saving query string parameters in the RelayState, they will be re-applied after a successful authentication
        String queryString = request.getQueryString();
        if (StringUtils.isNotBlank(queryString)) {
            try {
                // The query string is URL-encoded again, so "a=1&b=2" becomes "a%3D1%26b%3D2"
                // before it is sent as RelayState.
                options.setRelayState(new URLCodec("UTF-8").encode(queryString));
            } catch (EncoderException e) {
                // An encoding failure is only logged, and the request is then sent without
                // RelayState.
                LOG.error("Failed to encode url query parameters: {}: {}", queryString, e);
            }
        }

        return options;
    }

    private boolean isMultipleIdpEnabled(long partitionId) {
        Version farmVersion = vccSecurityQueryHelper.getFarmVersionForDomainId(partitionId);

        // A missing version is treated as 11.0, which turns on the per-IDP lookup.
        if (farmVersion == null) {
            LOG.error("FarmVersion is null. Application is not initialized properly! Setting FarmVersion to 11.0");
            farmVersion = MULTIPLE_IDP_VERSION;
        }

        LOG.info("FarmVersion for partitionId: {} = {}", partitionId, farmVersion.getRawVersion());
        // True when the farm version is not below 11.0: 10.5 gives false, while 11.0 or 12.1 give
        // true.
        return !farmVersion.isLess(MULTIPLE_IDP_VERSION);
    }

    private String getKey(String uri) {
        try {
            // The old pattern is tried first. matches() needs the whole path to match, so any
            // extra trailing segment makes both patterns fail.
            Matcher matcher = SP_RESOURCE_URI_PATTERN_OLD.matcher(uri);
            if (matcher.matches()) {
                LOG.debug("PartitionId: {} alias: {}", matcher.group(1), matcher.group(2));
                return matcher.group(1) + SPLITTER + DEFAULT;
            }

            matcher = SP_RESOURCE_URI_PATTERN_NEW.matcher(uri);
            if (!matcher.matches()) {
                return null;
            }
            LOG.debug("PartitionId: {} idpName: {} alias: {}", matcher.group(1), matcher.group(2), matcher.group(3));

            return matcher.group(1) + SPLITTER + matcher.group(2);
        } catch (Exception ex) {
            // An exception while matching is logged and falls through to null, which handleRequest
            // turns into a 404.
            LOG.error("Exception while matching the pattern for uri : {} with exception {}", uri, ex);
        }

        return null;
    }
}
