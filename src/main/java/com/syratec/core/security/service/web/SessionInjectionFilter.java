/*
 * Runs on each request to set up the logging context and decide, through verifyRoute, whether the
 * request may continue down the chain. verifyRoute derives a role from the URI and asks
 * FarmManager whether the route can be updated. For URIs that need it, it loads metadata and
 * checks whether the metadata's farm is managed by this instance. An unmanaged farm gets its
 * cookies and route keys rewritten and a JSON reconnect error built by ServiceMigrationUtil, and
 * the chain stops. Otherwise the session may be reloaded and the cookies refreshed. SessionHolder
 * is cleared when the request ends, whatever the outcome.
 */
package com.syratec.core.security.service.web;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.logger.LoggerContextInjector;
import com.syratec.core.security.cookies.CookieManager;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.security.service.UserUtils;
import com.syratec.core.security.service.auth.data.Metadata;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.excp.Five9ExceptionDetail;
import com.syratec.svc.base.farm.FarmInfoService;
import com.syratec.svc.base.farm.FarmManager;
import com.syratec.svc.base.util.Constants;
import com.syratec.svc.common.UserRole;
import com.syratec.svc.migration.SwitchoverMetadataManager;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.ThreadContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Filter that sets up the logging context and verifies the request route
 */
public class SessionInjectionFilter extends GenericFilterBean {

    private static final ILogger LOG = Log4jLogger.build(SessionInjectionFilter.class);

    @Resource(name = "securityService")
    private ISecurityService securityService;

    @Resource(name = "farmManager")
    private FarmManager farmManager;

    @Resource(name = "farmInfoService")
    private FarmInfoService farmInfoService;

    @Resource(name = "switchoverMetadataManager")
    private SwitchoverMetadataManager switchoverMetadataManager;

    @Resource
    private CookieManager cookieManager;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        LOG.debug("doFilter(request='<>', response='<>', chain='<>')", request, response, chain);
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        //Setup MDC
        LoggerContextInjector.injectContext(httpRequest);
        // The chain runs only when verifyRoute returns true; on false the reconnect response has
        // already been written, so the request ends here.
        try {
            if (verifyRoute(httpRequest, httpResponse)) {
                chain.doFilter(request, response);
            }
        } catch (IOException | ServletException e) {
            // IO and servlet errors are logged and rethrown unchanged; other exceptions pass
            // through without this log.
            LOG.throwing(e);
            throw e;
        } finally {
            // Clearing in finally keeps a session set during this request from remaining in
            // SessionHolder after it, whether the request succeeds or throws.
            SessionHolder.setSession(null);
        }
    }

    public boolean verifyRoute(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        LOG.debug("verifyRoute(httpRequest='[]', httpResponse='[]')", httpRequest, httpResponse);
        String uri = httpRequest.getRequestURI();
        // Example: /appsvcs/agents resolves to AGENT and any other URI to SUPERVISOR. A
        // service-to-service session then sets the role to null, which later skips the session
        // reload and makes updateRouteKeys receive true.
        UserRole role = uri.startsWith("/appsvcs") ? UserRole.AGENT : UserRole.SUPERVISOR;

        Session session = SessionHolder.getSession();
        if (session != null && session.isService2Service()) {
            role = null;
        }
        // When FarmManager reports that the route cannot be updated for this role and session, the
        // request passes without any metadata check.
        if (!farmManager.canUpdateRoute(role, session, switchoverMetadataManager)) {
            return LOG.debugExit("verifyRoute returns '<>'", true);
        }
        LOG.debug("verifyRoute: uri={}", uri);

        // continue to use the session cached metadata for following request types
        if (uri.contains("/auth/") || uri.contains("strsvcs")) {
            return LOG.debugExit("verifyRoute returns '<>'", true);
        }

        // fetch the metadata object
        Metadata metadata = securityService.getMetadata(role, session);
        // the farm from the metadata is not managed here
        if (!farmInfoService.isFarmManaged(metadata.getFarmId())) {
            // reset cookies and route keys, then tell the UI to reconnect
            cookieManager.updateCookies(session, metadata);
            // Runs before sendUIReconnectResponse, which reads the route keys from the session in
            // SessionHolder, the same session fetched above.
            UserUtils.updateRouteKeys(session, metadata, role == null);
            // The event id is only logged by sendUIReconnectResponse; returning false keeps the
            // chain from running.
            sendUIReconnectResponse(httpRequest, httpResponse, String.valueOf(1005L), metadata);
            return LOG.debugExit("verifyRoute returns '<>'", false);
        }

        // Requests with a null role, the service-to-service case, are never reloaded here. Web
        // sessions reload only when their farm id differs from the metadata's.
        if (role != null && shouldUpdateSession(session, metadata)) {
            securityService.reloadWebSessionWithRole(session, role);
        }

        // Cookies are refreshed for each request reaching this point, whether or not the session
        // was reloaded.
        cookieManager.updateCookies(session, metadata);

        return LOG.debugExit("verifyRoute returns '<>'", true);
    }

    private boolean shouldUpdateSession(Session session, Metadata metadata) {
        LOG.trace("shouldUpdateSession(session='<>', metadata='<>')", session, metadata);
        // Objects.equals treats two null farm ids as equal, so no reload happens in that case.
        return LOG.traceExit("shouldUpdateSession returns '<>'", !Objects.equals(session.getFarmId(), metadata.getFarmId()));
    }

    /**
     * Send UI reconnect response
     *
     * @param httpRequest  The request whose URL is logged
     * @param httpResponse Where to write response to
     * @param eventId      Event id, only logged
     * @param payload      Payload, only logged
     */
    private void sendUIReconnectResponse(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String eventId, Object payload)
            throws IOException {
        LOG.trace("sendUIReconnectResponse(httpRequest='[]', httpResponse='[]', eventId='<>', payload='<>')", httpRequest, httpResponse, eventId, payload);
        try {
            // Puts the status into the log4j ThreadContext so the error log line below carries it.
            // clearAll in finally removes it along with every other ThreadContext entry on this
            // thread.
            ThreadContext.put("httpStatusCode", String.valueOf(Constants.F9_EXCEPTION_HTTP_STATUS_CODE));
            // write the response to the client
            Map<String, Five9ExceptionDetail> map = ServiceMigrationUtil.getServiceMigratedFive9ExceptionDetailMap(SessionHolder.getSession());
            ObjectMapper mapper = new ObjectMapper();
            // With FAIL_ON_EMPTY_BEANS off, objects without serializable properties are written as
            // empty JSON objects instead of causing an exception.
            mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
            String errorMessage = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(map);

            StringBuilder buf = new StringBuilder("[ERROR_RESPONSE] ");
            buf.append(" url:").append(httpRequest.getRequestURL()).append(" ").append(errorMessage);
            LOG.error(buf.toString());
            httpResponse.setContentType("application/json");
            httpResponse.setStatus(Constants.F9_EXCEPTION_HTTP_STATUS_CODE);
            // The response body is the same pretty-printed JSON that was logged above.
            httpResponse.getWriter().write(errorMessage);
        } catch (Exception ioe) {
            LOG.error(ioe.getMessage(), ioe);
            // If building or writing the JSON fails, a plain error with the same status is sent
            // instead.
            httpResponse.sendError(Constants.F9_EXCEPTION_HTTP_STATUS_CODE, "Service migrated please retry your request.");
        } finally {
            ThreadContext.clearAll();
        }
        LOG.traceExit("sendUIReconnectResponse returns", null);
    }

    public void setSecurityService(ISecurityService securityService) {
        LOG.debug("setSecurityService(securityService='<>')", securityService);
        this.securityService = securityService;
        LOG.debugExit("setSecurityService returns", null);
    }
}
