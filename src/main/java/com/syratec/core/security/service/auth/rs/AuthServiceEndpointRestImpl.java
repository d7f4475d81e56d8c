/*
 * REST endpoint under /auth that puts per-user throttling and a search context around calls to the
 * injected client endpoint. Each method follows the same order: throttle the session user, hand
 * the stored search context to SearchHandler, then delegate to the client. Whatever the outcome,
 * the finally block releases the concurrency counters this request took. Failures come out as
 * F9RuntimeException.
 */
package com.syratec.core.security.service.auth.rs;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.SecurityEventMessage;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.service.auth.interfaces.IAuthServiceEndpoint;
import com.syratec.core.throttle.AppliedPolicy;
import com.syratec.core.throttle.ThrottleContext;
import com.syratec.core.throttle.ThrottleKey;
import com.syratec.core.throttle.ThrottlePolicy;
import com.syratec.core.throttle.interfaces.IThrottleService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.search.SearchHandler;

import java.util.Map;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.cxf.jaxrs.ext.search.SearchContext;

/**
 * Delivers security events to the registered listeners, plus a status probe
 */
@Path("/auth")
public class AuthServiceEndpointRestImpl implements IAuthServiceEndpoint, IAuthServiceEndpointStreamingOutput {

    private static final ILogger LOG = Log4jLogger.build("freedom.restapi." + AuthServiceEndpointRestImpl.class.getName());

    /**
     * Held on the instance, not per request, so every request hands the same context to
     * SearchHandler.
     */
    private SearchContext context;

    /**
     * Every endpoint method ends up here after throttling.
     */
    @Resource(name = "authServiceEndpointImpl")
    private IAuthServiceEndpoint client;

    @Resource(name = "throttleServiceImpl")
    private IThrottleService throttleService;

    public void setSearchContext(final SearchContext sc) {
        context = sc;
    }

    public SearchContext getSearchContext() {
        return context;
    }

    /**
     * Passes a security event to the listeners
     *
     * @param event the event
     */
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/event")
    public void sendAuthEvent(SecurityEventMessage event) {
        LOG.info("sendAuthEvent(event='<>')", event);
        try {
            // call throttle service
            Session session = SessionHolder.getSession();
            // Only a session with a user is throttled; anonymous calls still reach the client. A
            // principal with a null org id throws on toString, and the Throwable catch wraps that.
            if (session != null && session.getUser() != null) {
                UserPrincipal userPrincipal = session.getUser();
                // The key holds the service, method, org id and user id, so limits count per user
                // per method.
                ThrottleKey throttleKey = new ThrottleKey("AuthServiceEndpoint", "sendAuthEvent", userPrincipal.getOrgId().toString(), userPrincipal.getId());
                throttleService.throttle(throttleKey);
            }
            SearchHandler.setContext(context);
            client.sendAuthEvent(event);
        } catch (F9RuntimeException e1) {
            SearchHandler.clearContext();
            throw e1;
        } catch (Throwable t) {
            SearchHandler.clearContext();
            throw new F9RuntimeException(t);
        } finally {
            // Runs even when throttle itself threw, so any counters it had already incremented are
            // still released.
            decrementConcurrency();
        }
    }

    /**
     * Gets the status as a string.
     */
    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/status")
    public String status() {
        LOG.info("status()");
        try {
            // call throttle service
            Session session = SessionHolder.getSession();
            if (session != null && session.getUser() != null) {
                UserPrincipal userPrincipal = session.getUser();
                ThrottleKey throttleKey = new ThrottleKey("AuthServiceEndpoint", "status", userPrincipal.getOrgId().toString(), userPrincipal.getId());
                throttleService.throttle(throttleKey);
            }
            SearchHandler.setContext(context);
            // infoExit logs the client's status and returns that same value.
            return LOG.infoExit("status returns '<>'", client.status());
        } catch (F9RuntimeException e1) {
            SearchHandler.clearContext();
            throw e1;
        } catch (Throwable t) {
            SearchHandler.clearContext();
            throw new F9RuntimeException(t);
        } finally {
            decrementConcurrency();
        }
    }

    /**
     * Releases the concurrency counters the throttle service took for this request.
     */
    private void decrementConcurrency() {
        // decrement concurrency for counter keys incremented in this request
        AppliedPolicy appliedPolicy;
        // The finally clears the thread's throttle context on every path, early returns included,
        // so the next request on this thread starts without this request's applied policy.
        try {
            appliedPolicy = ThrottleContext.getAppliedPolicy();
            // Null when nothing was applied, for example when no session user was throttled.
            if (appliedPolicy == null) {
                return;
            }
            Map<String, ThrottlePolicy> counterKeys = appliedPolicy.getCounterKeys();
            if (counterKeys == null || counterKeys.isEmpty()) {
                return;
            }
            if (throttleService != null)
                throttleService.decrementConcurrency(counterKeys);
        } finally {
            ThrottleContext.clearContext();
        }
    }
}
