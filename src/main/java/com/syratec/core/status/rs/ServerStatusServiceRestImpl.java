/*
 * Serves server-status queries and updates over REST by handing each call to an injected
 * IServerStatusService client, wrapped in the same steps every time. Each method logs its entry
 * and throttles the call under a per-user key when the session has a user. It then pushes the
 * stored SearchContext into SearchHandler, delegates to the client and logs the result through
 * infoExit. If anything is thrown, the search context is cleared, and an F9RuntimeException passes
 * through while any other Throwable is wrapped in one. Every path ends in decrementConcurrency,
 * which releases the counter keys held in ThrottleContext and then clears that context.
 */
package com.syratec.core.status.rs;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.db.data.SourceType;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.status.data.ChannelStatuses;
import com.syratec.core.status.data.ServerStatus;
import com.syratec.core.status.interfaces.IServerStatusService;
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
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.cxf.jaxrs.ext.search.SearchContext;

/**
 * Manages status of the server
 */
@Path("/server")
public class ServerStatusServiceRestImpl implements IServerStatusService, IServerStatusServiceStreamingOutput {

    /**
     * The logger name is the class name with the "freedom.restapi." prefix, so log settings for
     * that prefix cover this class.
     */
    private static final ILogger LOG = Log4jLogger.build("freedom.restapi." + ServerStatusServiceRestImpl.class.getName());
    
	/**
	 * This one SearchContext is shared by all calls on the instance; each method copies it into
	 * SearchHandler right before delegating, so it must be set through setSearchContext first.
	 */
	private SearchContext context;

    /**
     * The delegate that does the real work; every method here only adds throttling, logging and
     * error handling around a call to it.
     */
    @Resource(name = "serverStatusServiceClientImpl")
    private IServerStatusService client;
    
    /**
     * Used both to throttle each call and, in decrementConcurrency, to release concurrency
     * counters; it is injected by resource name.
     */
    @Resource(name = "throttleServiceImpl")
    private IThrottleService throttleService;

    /**
     * Replaces the context for all later calls on this instance, not just the current request.
     */
    public void setSearchContext(final SearchContext sc) {
        context = sc;
    }

    public SearchContext getSearchContext() {
        return context;
    }

    /**
     * Gets the state of all channels
     *
     * @return Statuses of all channels
     */
    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/channel_statuses")
    public ChannelStatuses getChannelStatuses() {
        // Entry is logged before throttling, so calls that are later rejected still show up in the
        // log.
        LOG.info("getChannelStatuses()");
        try {
        	// call throttle service
			Session session = SessionHolder.getSession();
			// Throttling needs both a session and a user; when either is missing the call goes
			// straight to the client with no throttle check.
			if (session != null && session.getUser() != null) {
				UserPrincipal userPrincipal = session.getUser();
				// The key is the service name, the method name, the user's org id as text and the
				// user id, so each method is limited separately per user. A null org id throws a
				// NullPointerException here, which the Throwable catch below wraps.
				ThrottleKey throttleKey = new ThrottleKey("ServerStatusService", "getChannelStatuses", userPrincipal.getOrgId().toString(), userPrincipal.getId());
				// If this throws, the client is never called and the exception follows the catch
				// blocks below, with the finally block still running.
				throttleService.throttle(throttleKey);
			}
			// Set before the client call so the delegate can read this instance's search context.
			SearchHandler.setContext(context);
            // Whatever infoExit returns is what the REST caller receives, so the client's result
            // passes through the logger on its way out.
            return LOG.infoExit("getChannelStatuses returns '<>'", client.getChannelStatuses());
        }catch (F9RuntimeException e1) {
            // Only the exception paths clear the SearchHandler context; the normal return leaves
            // it set.
            SearchHandler.clearContext();
            // Rethrown unchanged so it is not wrapped twice. This catch has to come before the
            // Throwable catch, or the code will not compile.
            throw e1;
        } catch (Throwable t) {
            SearchHandler.clearContext();
            // Any other failure, Errors included, reaches the caller as an F9RuntimeException with
            // the original as its cause.
            throw new F9RuntimeException(t);
        } finally {
            // Runs after a return, a throw or a throttle rejection alike, so counters and the
            // throttle context are released on every path.
            decrementConcurrency();
        }
    }

    /**
     * Follows the same throttle, delegate and cleanup sequence, under the throttle method name
     * "isAerospikeQualifiedToConnect".
     */
    @Override
    public boolean isAerospikeQualifiedToConnect() {
        // Logged before throttling, as in the other methods.
        LOG.info("isAerospikeQualifiedToConnect()");
        try {
        	// call throttle service
			Session session = SessionHolder.getSession();
			if (session != null && session.getUser() != null) {
				UserPrincipal userPrincipal = session.getUser();
				// The method-name part of the key keeps this check's throttle count apart from
				// isAerospikeConnected's.
				ThrottleKey throttleKey = new ThrottleKey("ServerStatusService", "isAerospikeQualifiedToConnect", userPrincipal.getOrgId().toString(), userPrincipal.getId());
				throttleService.throttle(throttleKey);
			}
			SearchHandler.setContext(context);
            return LOG.infoExit("isAerospikeQualifiedToConnect returns '<>'", client.isAerospikeQualifiedToConnect());
        }catch (F9RuntimeException e1) {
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
     * Same wrapper as the other methods; the boolean comes from the client unchanged.
     */
    @Override
    public boolean isSCCRabbitMQConnected() {
        LOG.info("isSCCRabbitMQConnected()");
        try {
        	// call throttle service
			Session session = SessionHolder.getSession();
			if (session != null && session.getUser() != null) {
				UserPrincipal userPrincipal = session.getUser();
				// A distinct key name, so SCC and VCC RabbitMQ checks are throttled independently.
				ThrottleKey throttleKey = new ThrottleKey("ServerStatusService", "isSCCRabbitMQConnected", userPrincipal.getOrgId().toString(), userPrincipal.getId());
				throttleService.throttle(throttleKey);
			}
			SearchHandler.setContext(context);
            return LOG.infoExit("isSCCRabbitMQConnected returns '<>'", client.isSCCRabbitMQConnected());
        }catch (F9RuntimeException e1) {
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
     * A write operation with no return value, so the result is not logged through infoExit. Errors
     * still surface as F9RuntimeException.
     */
    @Override
    public void setSolrConnected(boolean connected) {
        // The new flag is logged before throttling, so even a rejected update leaves a log line.
        LOG.info("setSolrConnected(connected='<>')", connected);
        try {
        	// call throttle service
			Session session = SessionHolder.getSession();
			if (session != null && session.getUser() != null) {
				UserPrincipal userPrincipal = session.getUser();
				ThrottleKey throttleKey = new ThrottleKey("ServerStatusService", "setSolrConnected", userPrincipal.getOrgId().toString(), userPrincipal.getId());
				throttleService.throttle(throttleKey);
			}
			SearchHandler.setContext(context);
            // The flag goes to the client as given; nothing here stores it locally.
            client.setSolrConnected(connected);
        }catch (F9RuntimeException e1) {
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
     * Read counterpart of setAerospikeConnected; both go through the client, and they use separate
     * throttle keys.
     */
    @Override
    public boolean isAerospikeConnected() {
        LOG.info("isAerospikeConnected()");
        try {
        	// call throttle service
			Session session = SessionHolder.getSession();
			if (session != null && session.getUser() != null) {
				UserPrincipal userPrincipal = session.getUser();
				ThrottleKey throttleKey = new ThrottleKey("ServerStatusService", "isAerospikeConnected", userPrincipal.getOrgId().toString(), userPrincipal.getId());
				throttleService.throttle(throttleKey);
			}
			SearchHandler.setContext(context);
            return LOG.infoExit("isAerospikeConnected returns '<>'", client.isAerospikeConnected());
        }catch (F9RuntimeException e1) {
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
     * Gets the status of the server.
     *
     * @return the server status
     */
    @Override
    public ServerStatus getServerStatus() {
        // Same wrapper around client.getServerStatus, throttled under "getServerStatus".
        LOG.info("getServerStatus()");
        try {
        	// call throttle service
			Session session = SessionHolder.getSession();
			if (session != null && session.getUser() != null) {
				UserPrincipal userPrincipal = session.getUser();
				ThrottleKey throttleKey = new ThrottleKey("ServerStatusService", "getServerStatus", userPrincipal.getOrgId().toString(), userPrincipal.getId());
				throttleService.throttle(throttleKey);
			}
			SearchHandler.setContext(context);
            // The ServerStatus object comes back from the client as is.
            return LOG.infoExit("getServerStatus returns '<>'", client.getServerStatus());
        }catch (F9RuntimeException e1) {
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
     * The tenantId is passed to the client and logged, but it is not part of the throttle key. All
     * tenants queried by one user therefore share a single counter.
     */
    @Override
    public boolean isSCCMySQLConnected(Long tenantId) {
        LOG.info("isSCCMySQLConnected(tenantId='<>')", tenantId);
        try {
        	// call throttle service
			Session session = SessionHolder.getSession();
			if (session != null && session.getUser() != null) {
				UserPrincipal userPrincipal = session.getUser();
				ThrottleKey throttleKey = new ThrottleKey("ServerStatusService", "isSCCMySQLConnected", userPrincipal.getOrgId().toString(), userPrincipal.getId());
				throttleService.throttle(throttleKey);
			}
			SearchHandler.setContext(context);
            // A null tenantId is not checked here; whatever the client does with it is what the
            // caller gets.
            return LOG.infoExit("isSCCMySQLConnected returns '<>'", client.isSCCMySQLConnected(tenantId));
        }catch (F9RuntimeException e1) {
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
     * Same wrapper, with its own throttle key, "isVCCRabbitMQConnected".
     */
    @Override
    public boolean isVCCRabbitMQConnected() {
        LOG.info("isVCCRabbitMQConnected()");
        try {
        	// call throttle service
			Session session = SessionHolder.getSession();
			if (session != null && session.getUser() != null) {
				UserPrincipal userPrincipal = session.getUser();
				ThrottleKey throttleKey = new ThrottleKey("ServerStatusService", "isVCCRabbitMQConnected", userPrincipal.getOrgId().toString(), userPrincipal.getId());
				throttleService.throttle(throttleKey);
			}
			SearchHandler.setContext(context);
            return LOG.infoExit("isVCCRabbitMQConnected returns '<>'", client.isVCCRabbitMQConnected());
        }catch (F9RuntimeException e1) {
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
     * Gets the status as a string.
     */
    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/status")
    public String getStatus() {
        // Along with getChannelStatuses, one of two methods here carrying JAX-RS GET and path
        // annotations in this class.
        LOG.info("getStatus()");
        try {
        	// call throttle service
			Session session = SessionHolder.getSession();
			if (session != null && session.getUser() != null) {
				UserPrincipal userPrincipal = session.getUser();
				ThrottleKey throttleKey = new ThrottleKey("ServerStatusService", "getStatus", userPrincipal.getOrgId().toString(), userPrincipal.getId());
				throttleService.throttle(throttleKey);
			}
			SearchHandler.setContext(context);
            // The client's string is returned as is under the JSON produce type.
            return LOG.infoExit("getStatus returns '<>'", client.getStatus());
        }catch (F9RuntimeException e1) {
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
     * Throttled separately from isSCCRabbitMQConnected by its method-name key.
     */
    @Override
    public boolean isSCCRabbitMQQualifiedToConnect() {
        LOG.info("isSCCRabbitMQQualifiedToConnect()");
        try {
        	// call throttle service
			Session session = SessionHolder.getSession();
			if (session != null && session.getUser() != null) {
				UserPrincipal userPrincipal = session.getUser();
				ThrottleKey throttleKey = new ThrottleKey("ServerStatusService", "isSCCRabbitMQQualifiedToConnect", userPrincipal.getOrgId().toString(), userPrincipal.getId());
				throttleService.throttle(throttleKey);
			}
			SearchHandler.setContext(context);
            return LOG.infoExit("isSCCRabbitMQQualifiedToConnect returns '<>'", client.isSCCRabbitMQQualifiedToConnect());
        }catch (F9RuntimeException e1) {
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
     * Read counterpart of setSolrConnected, counted under its own key.
     */
    @Override
    public boolean isSolrConnected() {
        LOG.info("isSolrConnected()");
        try {
        	// call throttle service
			Session session = SessionHolder.getSession();
			if (session != null && session.getUser() != null) {
				UserPrincipal userPrincipal = session.getUser();
				ThrottleKey throttleKey = new ThrottleKey("ServerStatusService", "isSolrConnected", userPrincipal.getOrgId().toString(), userPrincipal.getId());
				throttleService.throttle(throttleKey);
			}
			SearchHandler.setContext(context);
            return LOG.infoExit("isSolrConnected returns '<>'", client.isSolrConnected());
        }catch (F9RuntimeException e1) {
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
     * Update with no return value; it follows the same cleanup as the read methods.
     */
    @Override
    public void setSCCRabbitMQConnected(boolean connected) {
        LOG.info("setSCCRabbitMQConnected(connected='<>')", connected);
        try {
        	// call throttle service
			Session session = SessionHolder.getSession();
			if (session != null && session.getUser() != null) {
				UserPrincipal userPrincipal = session.getUser();
				ThrottleKey throttleKey = new ThrottleKey("ServerStatusService", "setSCCRabbitMQConnected", userPrincipal.getOrgId().toString(), userPrincipal.getId());
				throttleService.throttle(throttleKey);
			}
			SearchHandler.setContext(context);
            // The flag is forwarded to the client unchanged.
            client.setSCCRabbitMQConnected(connected);
        }catch (F9RuntimeException e1) {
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
     * The VCC counterpart of setSCCRabbitMQConnected, throttled under its own method name.
     */
    @Override
    public void setVCCRabbitMQConnected(boolean connected) {
        LOG.info("setVCCRabbitMQConnected(connected='<>')", connected);
        try {
        	// call throttle service
			Session session = SessionHolder.getSession();
			if (session != null && session.getUser() != null) {
				UserPrincipal userPrincipal = session.getUser();
				ThrottleKey throttleKey = new ThrottleKey("ServerStatusService", "setVCCRabbitMQConnected", userPrincipal.getOrgId().toString(), userPrincipal.getId());
				throttleService.throttle(throttleKey);
			}
			SearchHandler.setContext(context);
            client.setVCCRabbitMQConnected(connected);
        }catch (F9RuntimeException e1) {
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
     * All three arguments are logged and forwarded. Only the method name and user fields make up
     * the throttle key, so tenantId and sourceType do not split the limit.
     */
    @Override
    public void setSCCMySQLConnected(Long tenantId, boolean connected, SourceType sourceType) {
        LOG.info("setSCCMySQLConnected(tenantId='<>', connected='<>', sourceType='<>')", tenantId, connected, sourceType);
        try {
        	// call throttle service
			Session session = SessionHolder.getSession();
			if (session != null && session.getUser() != null) {
				UserPrincipal userPrincipal = session.getUser();
				ThrottleKey throttleKey = new ThrottleKey("ServerStatusService", "setSCCMySQLConnected", userPrincipal.getOrgId().toString(), userPrincipal.getId());
				throttleService.throttle(throttleKey);
			}
			SearchHandler.setContext(context);
            // Null tenantId or sourceType values are passed to the client without a check.
            client.setSCCMySQLConnected(tenantId, connected, sourceType);
        }catch (F9RuntimeException e1) {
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
     * Same sequence as the other qualification checks, keyed "isSolrQualifiedToConnect".
     */
    @Override
    public boolean isSolrQualifiedToConnect() {
        LOG.info("isSolrQualifiedToConnect()");
        try {
        	// call throttle service
			Session session = SessionHolder.getSession();
			if (session != null && session.getUser() != null) {
				UserPrincipal userPrincipal = session.getUser();
				ThrottleKey throttleKey = new ThrottleKey("ServerStatusService", "isSolrQualifiedToConnect", userPrincipal.getOrgId().toString(), userPrincipal.getId());
				throttleService.throttle(throttleKey);
			}
			SearchHandler.setContext(context);
            return LOG.infoExit("isSolrQualifiedToConnect returns '<>'", client.isSolrQualifiedToConnect());
        }catch (F9RuntimeException e1) {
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
     * Update for the Aerospike flag, throttled under "setAerospikeConnected" and released in the
     * finally block.
     */
    @Override
    public void setAerospikeConnected(boolean connected) {
        LOG.info("setAerospikeConnected(connected='<>')", connected);
        try {
        	// call throttle service
			Session session = SessionHolder.getSession();
			if (session != null && session.getUser() != null) {
				UserPrincipal userPrincipal = session.getUser();
				ThrottleKey throttleKey = new ThrottleKey("ServerStatusService", "setAerospikeConnected", userPrincipal.getOrgId().toString(), userPrincipal.getId());
				throttleService.throttle(throttleKey);
			}
			SearchHandler.setContext(context);
            // Forwarded to the client with no local state change.
            client.setAerospikeConnected(connected);
        }catch (F9RuntimeException e1) {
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
     * The last qualification check; it is identical in structure to the SCC one except for the key
     * name and the client call.
     */
    @Override
    public boolean isVCCRabbitMQQualifiedToConnect() {
        LOG.info("isVCCRabbitMQQualifiedToConnect()");
        try {
        	// call throttle service
			Session session = SessionHolder.getSession();
			if (session != null && session.getUser() != null) {
				UserPrincipal userPrincipal = session.getUser();
				ThrottleKey throttleKey = new ThrottleKey("ServerStatusService", "isVCCRabbitMQQualifiedToConnect", userPrincipal.getOrgId().toString(), userPrincipal.getId());
				throttleService.throttle(throttleKey);
			}
			SearchHandler.setContext(context);
            return LOG.infoExit("isVCCRabbitMQQualifiedToConnect returns '<>'", client.isVCCRabbitMQQualifiedToConnect());
        }catch (F9RuntimeException e1) {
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
	 * Called from every public method's finally block, so it runs whether or not throttle ran. It
	 * reads the AppliedPolicy recorded in ThrottleContext and hands its counter keys back to the
	 * throttle service.
	 */
	private void decrementConcurrency() {
		// decrement concurrency for counter keys incremented in this request
		AppliedPolicy appliedPolicy;
		// The try/finally makes sure ThrottleContext is cleared even on the early returns and if
		// decrementConcurrency throws.
		try {
			// This is null when no policy was applied, for example when there was no session user
			// and throttle was skipped.
			appliedPolicy = ThrottleContext.getAppliedPolicy();
			if (appliedPolicy == null) {
				return;
			}
			// Maps each counter key string to the ThrottlePolicy it was counted under. The whole
			// map is passed on for decrementing.
			Map<String, ThrottlePolicy> counterKeys = appliedPolicy.getCounterKeys();
			// A null or empty map means nothing was counted, so the throttle service is not
			// called.
			if (counterKeys == null || counterKeys.isEmpty()) {
				return;
			}
			// If the throttle service was never injected, the counters are left alone, but the
			// context is still cleared below.
			if (throttleService != null)
				throttleService.decrementConcurrency(counterKeys);
		} finally {
			// Clearing here keeps a policy recorded for this call from being seen by later reads
			// of ThrottleContext.
			ThrottleContext.clearContext();
		}
	}
}
