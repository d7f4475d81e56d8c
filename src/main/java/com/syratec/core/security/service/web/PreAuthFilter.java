/*
 * Resolves the calling user for Spring's pre-authentication processing and turns failures into
 * JSON error responses. doFilter clears SessionHolder, answers OPTIONS requests directly, and
 * otherwise lets the superclass call getPreAuthenticatedPrincipal. That method runs
 * getCurrentUsername through a fixed order of sources: a username already cached on the request, a
 * JWT in the Authorization header paired with an orgs path segment, a bearer token looked up in
 * the session store, and SSO parameters on metadata requests. Any session found along the way is
 * stored in SessionHolder, and successfulAuthentication then prefers that session's user over the
 * Authentication it is given.
 */
package com.syratec.core.security.service.web;

import com.syratec.core.app.ExecutionContext;
import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.data.DataStoreOption;
import com.syratec.core.excp.BadRequestException;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.security.service.jwt.JwtService;
import com.syratec.core.security.util.SecurityUtil;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.excp.AccessDeniedExceptionMapper;
import com.syratec.svc.base.excp.BadRequestExceptionMapper;
import com.syratec.svc.base.excp.F9RuntimeExceptionMapper;
import com.syratec.svc.base.excp.UsernameNotFoundExceptionMapper;
import com.syratec.svc.base.excp.WaterShedExceptionMapper;
import com.syratec.svc.base.excp.WebApplicationExceptionMapper;
import com.syratec.svc.base.farm.FarmManager;
import com.syratec.svc.base.util.Constants;
import com.syratec.svc.base.util.Utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;

/**
 * Pre authentication filter is used by Spring to get current user after tokenId is obtained from request header, and perhaps other properties
 *
 */
public class PreAuthFilter extends AbstractPreAuthenticatedProcessingFilter {

    private static final ILogger LOG = Log4jLogger.build(PreAuthFilter.class);

    @Resource
    private ISecurityService securityService;

    @Resource(name = "farmManager")
    private FarmManager farmManager;

    /**
     * Request attribute holding the resolved username, so later calls within the same request
     * reuse it and getPreAuthenticatedCredentials can return it.
     */
    private static final String F9_USERNAME = "f9-username";

    @Resource(name = "jwtService")
    private JwtService jwtService;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        LOG.trace("doFilter(request='<>', response='<>', chain='<>')", request, response, chain);
        // Clears any session held from earlier use, so only a session stored by the lookups below
        // can stand for this request's user.
        SessionHolder.clearContext();
        HttpServletRequest req = (HttpServletRequest) request;

        LOG.trace("URL: {}", req.getRequestURL().toString());
        // Preflight OPTIONS requests get status 200 with body OK and bypass authentication;
        // chain.doFilter is not called on this path.
        if (req.getMethod().equalsIgnoreCase("OPTIONS")) {
            HttpServletResponse res = (HttpServletResponse)response;
            res.setStatus(HttpServletResponse.SC_OK);
            res.getWriter().print("OK");
            res.flushBuffer();
        } else {
            try {
                // The superclass obtains principal and credentials through the overrides below and
                // continues the chain, so exceptions from authentication and from later filters
                // both land in these catches.
                super.doFilter(request, response, chain);
            } catch (UsernameNotFoundException ue) {
                // Each known exception type is converted by its own mapper and written straight to
                // the response; anything not matched falls to the Throwable catch-all.
                writeResponse((HttpServletResponse) response, new UsernameNotFoundExceptionMapper().toResponse(ue));
            } catch (BadRequestException bx) {
                writeResponse((HttpServletResponse) response, new BadRequestExceptionMapper().toResponse(bx));
            } catch (F9RuntimeException fx) {
                writeResponse((HttpServletResponse) response, new F9RuntimeExceptionMapper().toResponse(fx));
            } catch (AccessDeniedException ax) {
                writeResponse((HttpServletResponse) response, new AccessDeniedExceptionMapper().toResponse(ax));
            } catch (WebApplicationException wx) {
                writeResponse((HttpServletResponse) response, new WebApplicationExceptionMapper().toResponse(wx));
            } catch (Throwable th) {
                // all everything else
                writeResponse((HttpServletResponse) response, new WaterShedExceptionMapper().toResponse(th));
            }
        }

        LOG.traceExit("doFilter returns", null);
    }

    @Override
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, Authentication authResult) {
        LOG.trace("successfulAuthentication(request='<>', response='<>', authResult='<>')", request, response, authResult);
        // A session stored during principal lookup wins: its user, not authResult, is passed to
        // the superclass as the Authentication.
        if (SessionHolder.getSession() != null) {
            // prefer the user of the already established session
            super.successfulAuthentication(request, response, SessionHolder.getSession().getUser());
        } else {
            // With no stored session, a UserPrincipal principal is used as is, otherwise a session
            // is looked up by name, and if nothing better turns up authResult itself is passed on.
            // A null authResult skips the superclass call entirely.
            if (authResult != null) {
                Object o = authResult.getPrincipal();
                if (o instanceof UserPrincipal) {
                    super.successfulAuthentication(request, response, (UserPrincipal) o);
                } else {
                    String name = authResult.getName();
                    if (name != null) {
                        // we need to retrieve saved Session object with user details
                        ExecutionContext.put("DataStoreOption", DataStoreOption.CLEAR_NEAR_CACHE_BEFORE_GET);
                        Session s = securityService.getSessionByUsername(name);
                        ExecutionContext.clearContext("DataStoreOption");
                        if (s != null) {
                            super.successfulAuthentication(request, response, s.getUser());
                        } else {
                            super.successfulAuthentication(request, response, authResult);
                        }
                    } else {
                        super.successfulAuthentication(request, response, authResult);
                    }
                }
            }
        }
        LOG.traceExit("successfulAuthentication returns", null);
    }

    private void writeResponse(HttpServletResponse response, Response resp) throws IOException {
        LOG.trace("writeResponse(response='<>', resp='<>')", response, resp);
        if (response == null) {
            LOG.traceExit("writeResponse returns", null);
            return;
        }
        // Falls back to F9_EXCEPTION_HTTP_STATUS_CODE and the body Unknown when the mapper returns
        // null or a Response without an entity; otherwise the entity's toString becomes the body,
        // labelled as JSON.
        int statusCode = Constants.F9_EXCEPTION_HTTP_STATUS_CODE;
        String message = null;

        if (resp != null) {
            statusCode = resp.getStatus();
            Object i = resp.getEntity();
            if (i != null) {
                message = i.toString();
            }
        }
        if (message == null) {
            message = "Unknown";
        }
        response.setStatus(statusCode);
        response.addHeader("Content-Type", "application/json");
        response.getWriter().print(message);
        // flushBuffer commits the response, fixing its status and headers before control returns
        // up the filter chain.
        response.flushBuffer();

        LOG.traceExit("writeResponse returns", null);
    }

    private String  getUsernameByToken(String tokenId) {
        LOG.trace("getUsernameByToken(tokenId='<>')", tokenId);
        // Same single-lookup DataStoreOption pattern as in successfulAuthentication.
        ExecutionContext.put("DataStoreOption", DataStoreOption.CLEAR_NEAR_CACHE_BEFORE_GET);
        Session session = securityService.getSession(tokenId);
        ExecutionContext.clearContext("DataStoreOption");
        // Only a session whose user has a username counts. Storing it in SessionHolder is a side
        // effect that successfulAuthentication later relies on.
        if (session != null && session.getUser().getUsername() != null) {
            SessionHolder.setSession(session);
            return LOG.traceExit("getUsernameByToken returns '<>'", session.getUser().getUsername());
        }
        return LOG.traceExit("getUsernameByToken returns '<>'", (String) null);
    }

    private String getDomainId(HttpServletRequest request){
        LOG.trace("getDomainId(request='<>')", request);

        // Example: path info /v1/orgs/42/users splits into ["", v1, orgs, 42, users], orgs sits at
        // index 2, so 42 is returned; /v1/orgs has no element after orgs and gives null.
        List<String> pathParts = Arrays.asList(request.getPathInfo().split("/"));
        int orgsIndex = pathParts.indexOf("orgs");
        if(orgsIndex != -1 && pathParts.size() > orgsIndex + 1){
            return LOG.traceExit("getDomainId returns '<>'", pathParts.get(orgsIndex + 1));
        }
        return LOG.traceExit("getDomainId returns '<>'", (String) null);
    }

    private String getCurrentUsername(HttpServletRequest request) {
        LOG.trace("getCurrentUsername(request='<>')", request);
        String tokenId;

        // A username already resolved for this request is returned at once, so repeated calls
        // within one request do not query the session store again.
        if (request.getAttribute(F9_USERNAME) != null) {
            return LOG.traceExit("getCurrentUsername returns '<>'", (String) request.getAttribute(F9_USERNAME));
        }

        // Records whether the Authorization header carried a JWT; once set, a failed JWT path ends
        // resolution with null instead of falling through to the bearer-token lookup.
        boolean jwtInAuth = false;
        String authHeader = request.getHeader("Authorization");
        if(authHeader != null) {
            try {
                String token = SecurityUtil.extractToken(authHeader);
                jwtInAuth = JwtService.isTokenJwt(token);
                String domainId = getDomainId(request);
                if(domainId != null){
                    // The orgs segment must be numeric. A non-numeric value throws
                    // NumberFormatException, which the catch below traces; after that the JWT flag
                    // decides whether to stop.
                    Long orgId = Long.parseLong(domainId);
                    // A service-to-service session built from the token becomes the current
                    // session. A null result returns null at once, whether or not the token was a
                    // JWT.
                    Session session = jwtService.buildService2ServiceSession(token, domainId, orgId);

                    if(session != null){
                        SessionHolder.setSession(session);

                        return LOG.traceExit("getCurrentUsername returns '<>'",
                                session.getUser().getUsername());
                    }
                    return LOG.traceExit("getCurrentUsername returns '<>'", (String) null);
                }else{
                    logger.debug("we don't support url without /orgs");
                }
            } catch(Exception e) {
                // Any failure in this block, including a null path info or a bad token, is only
                // traced, and resolution continues below.
                LOG.trace("error with jwt {}", e.getMessage(), e);
            }
        }

        if(jwtInAuth){
            LOG.debug("can't continue processing with current jwt");
            return LOG.traceExit("getCurrentUsername returns '<>'", (String) null);
        }

        // Reached only when no JWT was detected and the header branch did not already return.
        tokenId = SecurityUtil.getAuthorizationBearerToken(request);

        // URIs containing metadata or logged_in, matched anywhere as substrings, get two extra
        // fallbacks: polling for a young token's session and SSO parameters.
        boolean isMetadataRequest = request.getRequestURI().contains("metadata")
                 || request.getRequestURI().contains("logged_in");

        if (StringUtils.isNotBlank(tokenId)) {
            String username = getUsernameByToken(tokenId);
            if (StringUtils.isNotBlank(username)) {
                return LOG.traceExit("getCurrentUsername returns '<>'", username);
            }

            // a young token's session may still be replicating, so poll for it
            if (isMetadataRequest && SecurityUtil.isTokenAgeYoungerThan(tokenId, 20, false)) {
                // Polls up to 40 times at 500 ms each, at most 20000 ms in all. The logged elapsed
                // time is i * 500, so a hit on the first retry (i = 0) logs 0 millis.
                int sleepTimeMillis = 500;
                int attemptCount = 40;
                for (int i = 0; i < attemptCount; i++) {
                    try {
                        Thread.sleep(sleepTimeMillis);
                    } catch (Exception e) {
                    }

                    username = getUsernameByToken(tokenId);
                    if (StringUtils.isNotBlank(username)) {
                        LOG.debug("Session data was replicated in {} millis.", i * sleepTimeMillis);
                        return LOG.traceExit("getCurrentUsername returns '<>'", username);
                    }
                }
                LOG.error("Session data replication error. {} millis was not enough to replicate session data.",
                        attemptCount * sleepTimeMillis);
                // When every retry fails, the method returns null without trying the SSO fallback
                // below.
                return LOG.traceExit("getCurrentUsername returns '<>'", (String) null);
            }
        }

        if (isMetadataRequest) {
            // The SSO token and tenant id are read through SecurityUtil.getParameterValue. The
            // username then comes from whatever session SessionHolder holds after createSession,
            // and if it holds none, resolution ends with null.
            String ssoToken = SecurityUtil.getParameterValue(request, "Integration-Authorization");
            String orgId = SecurityUtil.getParameterValue(request, "Integration-TenantId");
            if (Utils.isNotBlank(ssoToken) && Utils.isNotBlank(orgId)) {
                // Logs the parameter name rather than the token value.
                LOG.info("Found SSO cookie: {}, orgId: {}", "Integration-Authorization", orgId);
                securityService.createSession(ssoToken, orgId);
                Session session = SessionHolder.getSession();
                if (session != null) {
                    return LOG.traceExit("getCurrentUsername returns '<>'", session.getUser().getUsername());
                }
            }
        }

        // not yet logged
        return LOG.traceExit("getCurrentUsername returns '<>'", (String) null);
    }

    @Override
    protected Object getPreAuthenticatedPrincipal(HttpServletRequest request) {
        LOG.trace("getPreAuthenticatedPrincipal(request='<>')", request);
        String currentUsername = getCurrentUsername(request);
        // Caching a non-null username also supplies the credentials returned below. A null result
        // leaves the attribute unset, and the superclass then does not attempt authentication.
        if (currentUsername != null) {
            request.setAttribute(F9_USERNAME, currentUsername);
        }
        return LOG.traceExit("getPreAuthenticatedPrincipal returns '<>'", currentUsername);
    }

    @Override
    protected Object getPreAuthenticatedCredentials(HttpServletRequest request) {
        LOG.trace("getPreAuthenticatedCredentials(request='<>')", request);
        // Credentials are the same username string, read from the attribute written in
        // getPreAuthenticatedPrincipal, which the superclass calls first.
        return LOG.traceExit("getPreAuthenticatedCredentials returns '<>'", request.getAttribute(F9_USERNAME));
    }
}
