/*
 * Decides whether a request may come from the site named in its Origin, Referer or Host header,
 * checking against whitelisted origins held in two data stores that OriginWhitelistLoader fills.
 * checkRequestSource builds a CheckOriginAndRefererImpl validator for each request. The validator
 * checks headers only when the Origin, or the Referer if there is no Origin, is on a different top
 * private domain than the server name, or when neither header is sent and strict or host checking
 * is on. The "enabled-cors-checks" feature value decides whether a failure blocks the request with
 * a 403 text response or is only logged. Requests that pass get credentialed CORS headers echoing
 * their Origin if that origin is allowed.
 */
package com.syratec.core.security;

import com.syratec.core.app.Session;
import com.syratec.core.data.IComboKeyDataStore;
import com.syratec.core.data.IDataStore;
import com.syratec.core.db.EntityUtil;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.security.util.SecurityUtil;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.features.helper.FeatureFlagsHelper;
import com.syratec.svc.features.interfaces.IFeatureManager;
import com.google.common.net.InternetDomainName;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class OriginChecker {

    private static final ILogger LOG = Log4jLogger.build(OriginChecker.class);

    private static final String ORIGIN = "Origin";
    private static final String REFERER = "Referer";
    private static final String NO_REFERER_AND_ORIGIN = "No Referer and Origin headers";
    private static final String HOST = "Host";

    private static final String ORIGIN_INVALID_MSG = "You are not authorized to make request from current origin";
    private static final String REFERER_INVALID_MSG = "Referer value is invalid: doesn't match origin or invalid URL";
    private static final String HOST_INVALID_MSG = "Host header is invalid";

    /**
     * Second key in corsOrigins for origins allowed for every domain; the loader stores rows whose
     * domain id is 0 or less under it.
     */
    public static final String ORG_WILDCARD = "*";
    /**
     * Value stored in both whitelist stores; lookups only test whether an entry is present.
     */
    public static final Boolean ORIGIN_ENABLED_MARKER = true;

    /**
     * The three flags are read through entityUtil with default false each time a check needs them.
     */
    public static final String PROP_ENABLE_HOST_CHECK = "freedom.security.host_check.enable";
    public static final String PROP_ENABLE_ORIGIN_CHECK_BYPASS_OPTIONS = "freedom.security.origin_check.bypass_options";
    public static final String PROP_ENABLE_ORIGIN_CHECK_STRICT = "freedom.security.origin_check.strict";

    /**
     * Prefix that turns a bare server name into a URL java.net.URL can parse; the scheme plays no
     * part in domain comparison.
     */
    public static final String HTTPS = "https://";

    /**
     * Keyed by lowercased origin plus either a domain id string or ORG_WILDCARD.
     */
    @Resource(name = "corsFilterOriginsStore")
    private IComboKeyDataStore corsOrigins;

    /**
     * Keyed by lowercased origin alone; consulted when the request has no session.
     */
    @Resource(name = "corsFilterAllOriginsStore")
    private IDataStore corsAllOrigins;

    @Resource
    private ISecurityService securityService;

    @Resource(name = "entityUtil")
    private EntityUtil entityUtil;

    @Resource
    private IFeatureManager featureManager;

    /**
     * Validate Origin and Referer headers.
     * If validation failed log whole request
     */
    public boolean checkRequestSource(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A fresh validator per request, since it captures the headers in final fields and holds
        // the failure state.
        Validator validator = new CheckOriginAndRefererImpl(request, response, featureManager, entityUtil);
        validator.validate();

        // A subject is set only when the feature value is CorsEnabled; in log-only mode the
        // failure was already logged inside the validator and the request goes on.
        if (validator.getFailedSubject() != null) {
            //There were errors during validation
            logWhitelistCheckFailure(validator.getFailedSubject(), request);
            sendTextResponse(response, HttpServletResponse.SC_FORBIDDEN, validator.getFailedMsg());
            return (boolean) LOG.infoUnitary("checkRequestSource(request='[]', response='[]') returns '<>'", false, new Object[]{request, response, null});
        }

        // Reached both for same-site requests, which the validator skips, and for cross-site
        // requests that passed.
        String origin = request.getHeader(ORIGIN);
        if (isAllowedOrigin(request, origin)) {
            addOriginAccessHeader(response, origin);
        }
        return (boolean) LOG.infoUnitary("checkRequestSource(request='[]', response='[]') returns '<>'", true, new Object[]{request, response, null});
    }

    /**
     * Whether the origin may read responses with credentials: it is on the same top private domain as the host
     * or it is whitelisted.
     */
    private boolean isAllowedOrigin(HttpServletRequest request, String origin) {
        // Without an Origin header no CORS headers are added.
        if (StringUtils.isBlank(origin)) {
            return false;
        }
        try {
            InternetDomainName originDomain = InternetDomainName.from(new URL(origin).getHost()).topPrivateDomain();
            InternetDomainName hostDomain = InternetDomainName.from(new URL(HTTPS + request.getServerName()).getHost()).topPrivateDomain();
            if (originDomain.equals(hostDomain)) {
                return true;
            }
        } catch (Exception e) {
            // Guava throws for IP-address hosts or names not under a public suffix; such origins
            // fall through to the whitelist.
            LOG.trace("Failed to parse URLs {} {}", origin, request.getServerName(), e);
        }
        // A bearer token selects the per-domain whitelist via its session; without one only the
        // global store is used.
        String token = SecurityUtil.getAuthorizationBearerToken(request);
        Session session = StringUtils.isNotBlank(token) ? securityService.getSession(token) : null;
        return isWhiteListed(session, origin);
    }

    /**
     * Logs the failed subject with origin, referer and host, then a second line with URL, query
     * string and every header value.
     */
    private static void logWhitelistCheckFailure(String subject, HttpServletRequest request) {
        LOG.trace("logWhitelistCheckFailure(subject='<>', request='<>')", new Object[]{subject, request});

        String origin = request.getHeader(ORIGIN);
        String referer = request.getHeader(REFERER);
        String host = request.getServerName();
        // the token itself is not written to the log, only whether one was sent
        String tokenId = StringUtils.isNotBlank(SecurityUtil.getAuthorizationBearerToken(request)) ? "***" : null;
        String requestUrl = request.getRequestURL().toString();

        LOG.warn("request {} {} failed the check. [ origin = '{}', referer = '{}', host = '{}', tokenId = '{}' ]",
            requestUrl, subject, origin, referer, host, tokenId);

        // A header sent several times is written once per value.
        StringBuilder requestInfo = new StringBuilder(requestUrl);
        requestInfo.append(": queryString = ").append(request.getQueryString()).append(", headers= [");
        Enumeration<String> headerNames = request.getHeaderNames();

        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            Enumeration<String> headers = request.getHeaders(headerName);
            while (headers.hasMoreElements()) {
                String headerValue = headers.nextElement();
                // credentials are not written to the log
                if ("Authorization".equalsIgnoreCase(headerName) || "Cookie".equalsIgnoreCase(headerName)) {
                    headerValue = "***";
                }
                requestInfo.append(headerName).append('=').append(headerValue).append(' ');
            }
        }
        requestInfo.append("]");
        LOG.warn("requestInfo: {}", requestInfo.toString());
    }

    /**
     * Flushing commits the response, so no header can be added after this.
     */
    private static void sendTextResponse(HttpServletResponse response, int statusCode, String body) throws IOException {
        LOG.trace("sendTextResponse(response='<>', statusCode='<>', body='<>')", new Object[]{response, statusCode, body});
        response.setStatus(statusCode);
        response.getWriter().print(body);
        response.flushBuffer();
    }

    private boolean isWhiteListed(Session session, String url) {
        LOG.trace("isWhiteListed(session='<>', url='<>')", new Object[]{session, url});
        if (session == null) {
            return (boolean) LOG.traceExit("isWhiteListed returns '<>'", corsAllOrigins.get(url.toLowerCase()) != null);
        }
        Object value = corsOrigins.get(url.toLowerCase(), ORG_WILDCARD);
        return (boolean) LOG.traceExit("isWhiteListed returns '<>'", (value != null) || (corsOrigins.get(url.toLowerCase(), session.getDomainId()) != null));
    }

    /**
     * The exact origin is echoed because browsers reject "*" together with
     * Access-Control-Allow-Credentials true.
     */
    private static void addOriginAccessHeader(HttpServletResponse response, String origin) {
        LOG.trace("addOriginAccessHeader(response='[]', origin='<>')", new Object[]{response, origin});
        if (StringUtils.isNotBlank(origin)) {
            response.setHeader("Access-Control-Allow-Credentials", "true");
            response.setHeader("Access-Control-Allow-Origin", origin);
        }
    }


    /**
     * Callers run validate first and then read the failure; a null subject means the request
     * passed.
     */
    private interface Validator {
        void validate();

        String getFailedSubject();

        String getFailedMsg();
    }

    /**
     * Inner, non-static class so it can reach securityService and isWhiteListed of the enclosing
     * checker.
     */
    private abstract class BaseValidator implements Validator {

        final HttpServletRequest request;
        final HttpServletResponse response;
        final String tokenId;
        final String origin;
        final String referer;
        final String host;
        String failedSubject;
        String failedMsg;

        public BaseValidator(HttpServletRequest request, HttpServletResponse response) {
            this.request = request;
            this.response = response;
            // Header values are captured once, at construction, and reused by every check.
            this.tokenId = SecurityUtil.getAuthorizationBearerToken(request);
            this.origin = request.getHeader(ORIGIN);
            this.referer = request.getHeader(REFERER);
            this.host = request.getServerName();
        }

        public String getFailedSubject() {
            return failedSubject;
        }

        public String getFailedMsg() {
            return failedMsg;
        }


        /**
         * Validate request headers
         */
        public void validate() {
            // Requests judged same-site are not checked at all.
            if (isCorsRequest()) {
                //Verify Origin header
                validateCorsHeaders();
            }
        }

        abstract void validateCorsHeaders();

        /**
         * Whether requests without Origin and Referer headers are checked; by default they are not.
         */
        protected boolean continueWithEmptyOriginAndReferer() {
            return false;
        }

        /**
         * Check if origin domain (or referer) differ than Host name on the same top domain
         */
        private boolean isCorsRequest() {
            // Origin takes precedence over Referer
            String remoteAddress = StringUtils.isNotBlank(origin) ? origin : referer;

            // With neither header the subclass decides whether the request still gets checked.
            if (StringUtils.isBlank(remoteAddress)) {
                return continueWithEmptyOriginAndReferer();
            }

            try {
                InternetDomainName requestPrivateDomain = getTopPrivateName(remoteAddress);
                InternetDomainName hostPrivateDomain = getTopPrivateName(HTTPS + host);

                return !requestPrivateDomain.equals(hostPrivateDomain);
            } catch (Exception e) {
                LOG.trace("Failed to parse URLs {} {}", remoteAddress, host, e);
                // An unparseable address is treated as cross-site so that it still goes through
                // the checks.
                return true;
            }
        }

        protected void setInvalid(String failedSubject, String failedMsg) {
            this.failedSubject = failedSubject;
            this.failedMsg = failedMsg;
        }

        protected Session getSession() {
            // The session is looked up again on each call; one validation may call this several
            // times.
            return StringUtils.isNotBlank(tokenId) ? securityService.getSession(tokenId) : null;
        }

        /**
         * Return protocol and authority of the referer, or null if it can't be parsed
         */
        protected String getRefererBaseUrl() {
            try {
                URL url = new URL(referer);
                return url.getProtocol() + "://" + url.getAuthority();
            } catch (Exception e) {
                LOG.trace("Failed to parse referer URL ", e);
                return null;
            }
        }

        private InternetDomainName getTopPrivateName(String urlString) throws MalformedURLException {
            URL url = new URL(urlString);
            // Throws for IP-address hosts or names under no public suffix; callers catch it.
            return InternetDomainName.from(url.getHost()).topPrivateDomain();
        }
    }

    /**
     * Order of checks: optional OPTIONS bypass, feature flag, then Origin with Referer
     * consistency, Referer alone, or neither header.
     */
    private class CheckOriginAndRefererImpl extends BaseValidator {
        private IFeatureManager featureManager;
        private EntityUtil entityUtil;

        public CheckOriginAndRefererImpl(HttpServletRequest request, HttpServletResponse response, IFeatureManager featureManager, EntityUtil entityUtil) {
            super(request, response);
            this.featureManager = featureManager;
            this.entityUtil = entityUtil;
        }

        @Override
        protected boolean continueWithEmptyOriginAndReferer() {
            //We have to check if for such requests.
            return entityUtil.getBoolean(PROP_ENABLE_ORIGIN_CHECK_STRICT, false) || entityUtil.getBoolean(PROP_ENABLE_HOST_CHECK, false);
        }

        @Override
        public void validateCorsHeaders() {
            boolean bypassOptions = entityUtil.getBoolean(PROP_ENABLE_ORIGIN_CHECK_BYPASS_OPTIONS, false);
            // Lets preflight requests through before any session lookup when the bypass flag is
            // on.
            if (bypassOptions && "OPTIONS".equalsIgnoreCase(request.getMethod())) {
                return;
            }

            // The feature value depends on the session: CorsDisabled skips all checks, CorsEnabled
            // blocks on failure, and any other value only logs.
            IFeatureManager.CorsCheckValue corsCheckValue = (IFeatureManager.CorsCheckValue) FeatureFlagsHelper.checkFeature("enabled-cors-checks", getSession(), featureManager, null);
            if (corsCheckValue == IFeatureManager.CorsCheckValue.CorsDisabled) {
                return;
            }

            // means, origin is not empty
            if (StringUtils.isNotBlank(origin)) {
                if (StringUtils.isNotBlank(referer) && !referer.startsWith(origin)) {
                    setInvalidOrLog(REFERER, REFERER_INVALID_MSG, corsCheckValue);
                } else if (!isWhiteListed(getSession(), origin)) {
                    setInvalidOrLog(ORIGIN, ORIGIN_INVALID_MSG, corsCheckValue);
                }
            } else if (StringUtils.isNotBlank(referer)) {
                // With no Origin, the referer's scheme and authority are what gets looked up in
                // the whitelist.
                String refererBaseUrl = getRefererBaseUrl();
                if (StringUtils.isBlank(refererBaseUrl)) {
                    setInvalidOrLog(REFERER, REFERER_INVALID_MSG, corsCheckValue);
                } else if (!isWhiteListed(getSession(), refererBaseUrl)) {
                    setInvalidOrLog(REFERER, ORIGIN_INVALID_MSG, corsCheckValue);
                }
            } else {
                // With neither header, strict mode rejects outright; otherwise only the optional
                // host check runs.
                boolean strictCheck = entityUtil.getBoolean(PROP_ENABLE_ORIGIN_CHECK_STRICT, false);
                if (strictCheck) {
                    setInvalidOrLog(NO_REFERER_AND_ORIGIN, NO_REFERER_AND_ORIGIN, corsCheckValue);
                } else {
                    validateHost(corsCheckValue);
                }
            }
        }

        /**
         * For any value other than CorsEnabled the failure state stays empty, so the request is
         * let through after logging.
         */
        private void setInvalidOrLog(String failedSubject, String failedMsg, IFeatureManager.CorsCheckValue corsCheckValue) {
            if (corsCheckValue == IFeatureManager.CorsCheckValue.CorsEnabled) {
                setInvalid(failedSubject, failedMsg);
            } else {
                logWhitelistCheckFailure(failedSubject, request);
            }
        }

        private void validateHost(IFeatureManager.CorsCheckValue corsCheckValue) {
            boolean validateHost = entityUtil.getBoolean(PROP_ENABLE_HOST_CHECK, false);
            if (!validateHost || StringUtils.isBlank(host)) {
                //If hosts validation is disabled or Host header is blank then allow request
                return;
            }

            if (!isWhiteListed(getSession(), HTTPS + host)) {
                setInvalidOrLog(HOST, HOST_INVALID_MSG, corsCheckValue);
            }
        }
    }
}
