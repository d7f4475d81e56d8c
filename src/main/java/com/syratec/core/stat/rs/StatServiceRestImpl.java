/*
 * Exposes the stat service over REST under "/stats" and forwards each call to the injected
 * statServiceClientImpl. Every method first throttles, when the session has a user, on a key built
 * from the service name, the method name, the user's organisation id and the user id. It then
 * delegates, rethrows F9RuntimeException unchanged and wraps any other Throwable in one. A finally
 * block releases the concurrency counters recorded in ThrottleContext and clears that context, so
 * the release runs even when throttling or the delegate throws.
 */
package com.syratec.core.stat.rs;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.stat.IStatConfig;
import com.syratec.core.stat.MetricConfig;
import com.syratec.core.stat.Metrics;
import com.syratec.core.stat.StatLevel;
import com.syratec.core.stat.StatStore;
import com.syratec.core.stat.interfaces.IStatService;
import com.syratec.core.throttle.AppliedPolicy;
import com.syratec.core.throttle.ThrottleContext;
import com.syratec.core.throttle.ThrottleKey;
import com.syratec.core.throttle.ThrottlePolicy;
import com.syratec.core.throttle.interfaces.IThrottleService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.Map;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.cxf.jaxrs.ext.search.SearchContext;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Only addMetrics carries its own HTTP annotations here; the other methods have no resource
 * annotations in this class.
 */
@Path("/stats")
public class StatServiceRestImpl implements IStatService, IStatServiceStreamingOutput {

    private static final ILogger LOG = Log4jLogger.build("freedom.restapi." + StatServiceRestImpl.class.getName());

    /**
     * Stored and returned by its accessors; no method in this class reads it.
     */
    private SearchContext context;

    /**
     * Every operation is passed to this client; this class adds only throttling, logging and
     * exception wrapping.
     */
    @Resource(name = "statServiceClientImpl")
    private IStatService client;

    @Resource(name = "throttleServiceImpl")
    private IThrottleService throttleService;

    public void setSearchContext(SearchContext context) {
        this.context = context;
    }

    public SearchContext getSearchContext() {
        return this.context;
    }

    @POST
    @Override
    @Produces("application/json")
    @Consumes("application/json")
    @Path("/metrics")
    @PreAuthorize("hasAnyRole('Agent', 'Supervisor')")
    public void addMetrics(Metrics metrics) {

        LOG.info("addMetrics(metrics='<>')", metrics);

        try {
            Session session = SessionHolder.getSession();
            // Requests without a session user are not throttled and go straight to the client.
            if (session != null && session.getUser() != null) {
                UserPrincipal userPrincipal = session.getUser();
                // The key is per method, so each operation is limited separately for the same
                // user.
                ThrottleKey throttleKey = new ThrottleKey("StatService", "addMetrics", userPrincipal.getOrgId().toString(), userPrincipal.getId());
                throttleService.throttle(throttleKey);
            }
            client.addMetrics(metrics);
        } catch (F9RuntimeException t) {
            throw t;
        } catch (Throwable t) {
            throw new F9RuntimeException(t);
        } finally {
            // Runs on every exit, so counters taken by the throttle call are released even when
            // the delegate fails.
            decrementConcurrency();
        }

    }

    @Override
    public IStatConfig getStatConfig() {

        LOG.info("getStatConfig()");

        try {
            Session session = SessionHolder.getSession();
            if (session != null && session.getUser() != null) {
                UserPrincipal userPrincipal = session.getUser();
                ThrottleKey throttleKey = new ThrottleKey("StatService", "getStatConfig", userPrincipal.getOrgId().toString(), userPrincipal.getId());
                throttleService.throttle(throttleKey);
            }
            // infoExit logs the client's result and returns it, so the log and the reply show the
            // same value.
            return LOG.infoExit("getStatConfig returns '<>'", client.getStatConfig());
        } catch (F9RuntimeException t) {
            throw t;
        } catch (Throwable t) {
            throw new F9RuntimeException(t);
        } finally {
            decrementConcurrency();
        }

    }

    @Override
    public boolean updateMetricConfig(MetricConfig metricConfig) {

        LOG.info("updateMetricConfig(metricConfig='<>')", metricConfig);

        try {
            Session session = SessionHolder.getSession();
            if (session != null && session.getUser() != null) {
                UserPrincipal userPrincipal = session.getUser();
                ThrottleKey throttleKey = new ThrottleKey("StatService", "updateMetricConfig", userPrincipal.getOrgId().toString(), userPrincipal.getId());
                throttleService.throttle(throttleKey);
            }
            return LOG.infoExit("updateMetricConfig returns '<>'", client.updateMetricConfig(metricConfig));
        } catch (F9RuntimeException t) {
            throw t;
        } catch (Throwable t) {
            throw new F9RuntimeException(t);
        } finally {
            decrementConcurrency();
        }

    }

    @Override
    public boolean isStatEnabledForMetric(String metric) {

        LOG.info("isStatEnabledForMetric(metric='<>')", metric);

        try {
            Session session = SessionHolder.getSession();
            if (session != null && session.getUser() != null) {
                UserPrincipal userPrincipal = session.getUser();
                ThrottleKey throttleKey = new ThrottleKey("StatService", "isStatEnabledForMetric", userPrincipal.getOrgId().toString(), userPrincipal.getId());
                throttleService.throttle(throttleKey);
            }
            return LOG.infoExit("isStatEnabledForMetric returns '<>'", client.isStatEnabledForMetric(metric));
        } catch (F9RuntimeException t) {
            throw t;
        } catch (Throwable t) {
            throw new F9RuntimeException(t);
        } finally {
            decrementConcurrency();
        }

    }

    @Override
    public Map<String, StatStore> getStats(StatLevel level) {

        LOG.info("getStats(level='<>')", level);

        try {
            Session session = SessionHolder.getSession();
            if (session != null && session.getUser() != null) {
                UserPrincipal userPrincipal = session.getUser();
                ThrottleKey throttleKey = new ThrottleKey("StatService", "getStats", userPrincipal.getOrgId().toString(), userPrincipal.getId());
                throttleService.throttle(throttleKey);
            }
            return LOG.infoExit("getStats returns '<>'", client.getStats(level));
        } catch (F9RuntimeException t) {
            throw t;
        } catch (Throwable t) {
            throw new F9RuntimeException(t);
        } finally {
            decrementConcurrency();
        }

    }

    @Override
    public void addStat(String metric,
                        String transport,
                        boolean invocationError,
                        long startNanoTime,
                        long durationNanoTime) {

        LOG.info(
                "addStat(metric='<>', transport='<>', invocationError='<>', startNanoTime='<>', durationNanoTime='<>')",
                metric, transport, invocationError, startNanoTime, durationNanoTime);

        try {
            Session session = SessionHolder.getSession();
            if (session != null && session.getUser() != null) {
                UserPrincipal userPrincipal = session.getUser();
                ThrottleKey throttleKey = new ThrottleKey("StatService", "addStat", userPrincipal.getOrgId().toString(), userPrincipal.getId());
                throttleService.throttle(throttleKey);
            }
            client.addStat(metric, transport, invocationError, startNanoTime, durationNanoTime);
        } catch (F9RuntimeException t) {
            throw t;
        } catch (Throwable t) {
            throw new F9RuntimeException(t);
        } finally {
            decrementConcurrency();
        }

    }


    /**
     * Releases the counters of the policy the throttle call applied in this context, then clears
     * the context whatever happens.
     */
    private void decrementConcurrency() {
        try {
            AppliedPolicy appliedPolicy = ThrottleContext.getAppliedPolicy();
            // Nothing was recorded, for example when no session user was present, so there is
            // nothing to release.
            if (appliedPolicy == null) {
                return;
            }
            Map<String, ThrottlePolicy> counterKeys = appliedPolicy.getCounterKeys();
            if (counterKeys == null || counterKeys.isEmpty()) {
                return;
            }
            if (throttleService != null) {
                // The release is skipped if the throttle service was not injected, yet the context
                // is still cleared below.
                throttleService.decrementConcurrency(counterKeys);
            }
        } finally {
            // Clearing here keeps the applied policy from carrying over into the next call that
            // uses this context.
            ThrottleContext.clearContext();
        }
    }

}
