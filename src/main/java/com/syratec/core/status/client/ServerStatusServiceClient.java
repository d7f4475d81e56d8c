/*
 * Gives callers one IServerStatusService that either calls a service bean in the same process or
 * sends each call as a synchronous RabbitMQ invocation. initialize fills the targets from the
 * Spring context and must run before the interface operations. It prefers a proxy bean, then the
 * implementation bean, and also takes an invoker bean when one exists; it fails if no target is
 * found. On each call, every interface operation checks serverStatusService: null sends the call
 * to the matching _rmq helper, anything else to the matching _local helper. Both routes are timed,
 * and when statsService is present the result is recorded under the operation name with an "rmq"
 * or "local" label and an error flag.
 */
package com.syratec.core.status.client;

import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.db.data.SourceType;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.stat.interfaces.IStatService;
import com.syratec.core.status.data.ChannelStatuses;
import com.syratec.core.status.data.ServerStatus;
import com.syratec.core.status.interfaces.IServerStatusService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.context.ServiceContext;
import com.syratec.svc.base.interfaces.IBeanInitProcessor;
import com.syratec.svc.base.protocol.ProtocolEnum;
import com.syratec.svc.base.rabbitmq.RabbitMQServiceInvoker;
import com.syratec.svc.base.rabbitmq.RoutingKey;

import javax.annotation.Resource;

/**
 * ServerStatusServiceClient class acting as a proxy/delegate of@IServerStatusService. This class routes the method
 * invocation to local service implementation bean, or redirect to it's RabbitMQ invoker to service bean other microservice.
 */
public class ServerStatusServiceClient implements IServerStatusService,IBeanInitProcessor{
	
    /** logger. */
    private final static ILogger                 logger      = Log4jLogger.build("freedom.initprocessor"+"."+ServerStatusServiceClient.class.getName());
    /** Service interface name as unique identifier. */
    private static String serviceName = "com.syratec.core.status.interfaces.IServerStatusService";
    /** service implementation bean holder */
    private IServerStatusService serverStatusService;
	/**
	 * Injected by name from the container. The field is null-checked before every addStat call, so
	 * when no stats bean is injected the calls still run and only the timing records are skipped.
	 */
	@Resource(name = "statServiceImpl")
	private IStatService statsService;
    /** invoker holder */
    private RabbitMQServiceInvoker invoker;
    
    /**
     * Gets serverStatusService.
     *
     * @return the serverStatusService
     */
    public IServerStatusService  getServerStatusService() {
        // Entry and exit are traced in pairs. The exit call sits on the return path, so the logged
        // value is the one handed back.
        logger.trace("getServerStatusService()");

        // Whatever traceExit yields for the field is cast back to the interface type and returned.
        // A null here is the state that makes every interface operation take the RabbitMQ route.
        return (IServerStatusService) logger.traceExit("getServerStatusService returns '<>'",serverStatusService);

    }

    /**
     * Sets serverStatusService.
     * 
     * @param serverStatusService the serverStatusService to set
     */
    public void setServerStatusService(IServerStatusService  serverStatusService) {
        // The bean is logged before assignment, so the trace shows the new value even if a later
        // step fails.
        logger.trace("setServerStatusService(serverStatusService='<>')",serverStatusService);


        // Routing is decided on each call from this field, so a non-null bean switches later
        // operations to the local route and null switches them to the invoker. initialize looks up
        // a bean only while this is still null, so a value set before initialize takes priority
        // over the context lookups.
        this.serverStatusService = serverStatusService;

        // The exit trace for a void setter passes null as the value.
        logger.traceExit("setServerStatusService returns",null);

    }

    /**
     * Gets invoker.
     * 
     * @return the invoker
     */
    public RabbitMQServiceInvoker getInvoker() {
        // Entry is traced the same way as the other accessors, so getter calls can be told apart
        // from routed operations in the trace log.
        logger.trace("getInvoker()");

        // Returns the current invoker, which may be null when only the local route was configured.
        return (RabbitMQServiceInvoker) logger.traceExit("getInvoker returns '<>'",invoker);

    }

    /**
     * Sets invoker.
     * 
     * @param invoker the invoker to set
     */
    public void setInvoker(RabbitMQServiceInvoker invoker) {
        // Logs the incoming invoker before it replaces the field.
        logger.trace("setInvoker(invoker='<>')", invoker);


        // Unlike serverStatusService, a value set here is replaced by initialize whenever the
        // context holds the invoker bean, because that lookup has no null guard.
        this.invoker = invoker;

        // Same null exit value as the other void setter.
        logger.traceExit("setInvoker returns",null);

    }
	/**
	 * Initializes the client to actual service bean or a service invoker reference.
	 */
    @Override
    public void initialize() {
        // Runs once the bean is set up. The interface operations depend on the fields this fills,
        // so calls made before it run fall to the remote route with whatever invoker has been set.
        logger.trace("initialize()");


        /*if no service bean was set, get the real bean from context*/
        if(serverStatusService==null&&SpringApplicationContext.containsBean("serverStatusServiceProxy")){
            // The proxy bean is tried first. The implementation lookup below is skipped once this
            // assignment succeeds, because it re-tests the field for null.
            this.serverStatusService=(IServerStatusService) SpringApplicationContext.getBean("serverStatusServiceProxy");
        }

        // Falls back to the implementation bean only when neither a setter nor the proxy lookup
        // supplied a target. Example: a context holding both beans with nothing injected yields
        // the proxy, and this branch is skipped.
        if (serverStatusService==null && SpringApplicationContext.containsBean("serverStatusServiceImpl")) {
            // The cast assumes the named bean implements the interface; a bean of another type
            // fails here with ClassCastException during initialization.
            this.serverStatusService = (IServerStatusService) SpringApplicationContext.getBean("serverStatusServiceImpl");
        }

        // The invoker is loaded whether or not a local target was found, so both fields can be
        // set. In that case operations still go local, because each one tests serverStatusService
        // before anything else.
        if (SpringApplicationContext.containsBean("serverStatusServiceRabbitMQServiceInvoker")) {
            // The same unguarded cast pattern as the service lookups, applied to the invoker bean
            // name.
            this.invoker = (RabbitMQServiceInvoker) SpringApplicationContext.getBean("serverStatusServiceRabbitMQServiceInvoker");
        }

        // Startup fails when neither route is available. With only an invoker the client runs
        // fully remote; with only a local bean it runs fully local.
        if (invoker==null&&serverStatusService==null) {
            // Thrown as a runtime exception, so it needs no throws clause on initialize and
            // propagates to whatever drives bean initialization.
            throw new F9RuntimeException("Configuraiton Exception. Needs one implementation for Client invocation.");
        }

        // Reached only when at least one target was found.
        logger.traceExit("initialize returns",null);

    }
    

    
	/**
	 * Routes getChannelStatuses to the remote helper when no local bean is set, otherwise to the
	 * local helper, and times whichever path runs.
	 */
	@Override
	public ChannelStatuses getChannelStatuses() {
		// Traced at entry so the routed call can be matched with its exit trace below.
		logger.trace("getChannelStatuses()");
		
		// The field is read on each call, not cached, so routing follows any setter call made
		// after initialize.
		if (serverStatusService==null) {
			// nanoTime only has meaning as a difference. For example, a start of 5_000_000 and an
			// end of 5_750_000 record 750_000 ns for the call.
			long start = System.nanoTime();
			// Set only in the catch block, which lets the finally block tell a failed call from a
			// successful one without a second catch.
			boolean errored = false;
			try {
                // The whole return expression, including the remote call and the exit trace, is
                // evaluated before the finally block runs, so the recorded time covers both.
                return (ChannelStatuses) logger.traceExit("getChannelStatuses returns '<>'", getChannelStatuses_rmq());
			}
			catch (Throwable ex) {
				// Any throwable marks the call as failed, including Errors.
				errored = true;
				// Rethrowing a Throwable compiles without a throws clause because the try body can
				// throw only unchecked exceptions, which Java's precise rethrow allows; the caller
				// receives the original exception unchanged.
				throw ex;
			}
			finally {
				// Recording in finally means both returning and throwing calls are counted, each
				// with its own elapsed time.
				if (statsService!=null) {
					if (!errored) {
						// The key is a string literal built from the interface method name, so
						// renaming the method does not update it. The third argument false marks
						// success.
						statsService.addStat("serverStatusService.getChannelStatuses", "rmq", false, start, System.nanoTime() - start);
					} else {
						// Same key and route label as the success case but flagged true, so
						// failures and successes stay under one metric name.
						statsService.addStat("serverStatusService.getChannelStatuses", "rmq", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
		else {
			// The local branch repeats the remote one exactly except for the "local" label and the
			// helper it calls, so the two routes can be compared under the same key.
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // The local helper wraps most failures in F9RuntimeException, so exceptions seen
                // by the catch below differ in type from those of the remote branch.
                return (ChannelStatuses) logger.traceExit("getChannelStatuses returns '<>'", getChannelStatuses_local());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Local successes are recorded with the "local" label to separate
						// in-process timings from remote ones.
						statsService.addStat("serverStatusService.getChannelStatuses", "local", false, start, System.nanoTime() - start);
					} else {
						// Local failures carry the error flag true under the same key.
						statsService.addStat("serverStatusService.getChannelStatuses", "local", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
        
	}
	
    /**
     * Performs remote invocation on rabbitMQ invoker for method getChannelStatuses.
     * 
     * @return ChannelStatuses returned by remote invocation.
     */
    private ChannelStatuses getChannelStatuses_rmq() {
        // Remote hops are logged at info level while the routing wrapper logs at trace, so remote
        // traffic shows up at a coarser log level.
        logger.info("getChannelStatuses_rmq()");

        // Arguments travel as a positional Object array; this operation takes none, so the array
        // is empty.
        Object[] params = { };

        // Built from null, as in every remote helper here, so all operations construct their keys
        // the same way.
        final String routingKey = RoutingKey.buildRouitingKey(null);
        // The operation is named only by this string, which the compiler does not check against
        // the interface. The reply comes back as Object and is cast to the expected result type,
        // so a reply of another type fails with ClassCastException.
        final ChannelStatuses res = (ChannelStatuses) this.invoker.synchronousInvoke(params, "getChannelStatuses", routingKey, false);

        // The reply is logged and then returned through infoExit's result.
        return (ChannelStatuses) logger.infoExit("getChannelStatuses_rmq returns '<>'",res);

    }

	/**
	 * Same routing and timing shape as getChannelStatuses, but with a boolean result that passes
	 * through a boxed object on both routes.
	 */
	@Override
	public boolean isAerospikeQualifiedToConnect() {
		// Entry trace for the routed boolean query.
		logger.trace("isAerospikeQualifiedToConnect()");
		
		// A null local bean sends the query over the invoker.
		if (serverStatusService==null) {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // The helper's boolean is autoboxed to pass through traceExit, then cast back to
                // boolean, which unboxes it for the return.
                return (boolean) logger.traceExit("isAerospikeQualifiedToConnect returns '<>'", isAerospikeQualifiedToConnect_rmq());
			}
			catch (Throwable ex) {
				// Marks the remote query as failed for the stats record.
				errored = true;
				// The original exception propagates unchanged.
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Success record for the remote route of this query.
						statsService.addStat("serverStatusService.isAerospikeQualifiedToConnect", "rmq", false, start, System.nanoTime() - start);
					} else {
						// Failure record with the same key and route label.
						statsService.addStat("serverStatusService.isAerospikeQualifiedToConnect", "rmq", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
		else {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // The local route takes the same boxing path through traceExit.
                return (boolean) logger.traceExit("isAerospikeQualifiedToConnect returns '<>'", isAerospikeQualifiedToConnect_local());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Local timings for this query are kept apart from remote ones by the
						// label.
						statsService.addStat("serverStatusService.isAerospikeQualifiedToConnect", "local", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.isAerospikeQualifiedToConnect", "local", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
        
	}
	
    /**
     * Performs remote invocation on rabbitMQ invoker for method isAerospikeQualifiedToConnect.
     * 
     * @return boolean returned by remote invocation.
     */
    private boolean isAerospikeQualifiedToConnect_rmq() {
        // Info-level entry for the remote query.
        logger.info("isAerospikeQualifiedToConnect_rmq()");

        // No arguments for this operation.
        Object[] params = { };

        // Same null-based key construction as the other remote helpers.
        final String routingKey = RoutingKey.buildRouitingKey(null);
        // The reply is cast to Boolean before being unboxed, so a reply of any other type fails
        // here with ClassCastException.
        final Boolean res = (Boolean) this.invoker.synchronousInvoke(params, "isAerospikeQualifiedToConnect", routingKey, false);

        // The unboxed value is boxed again for infoExit and cast back to boolean for the return.
        return (boolean) logger.infoExit("isAerospikeQualifiedToConnect_rmq returns '<>'",res.booleanValue());

    }

	/**
	 * Boolean query with the same two-route dispatch and stats recording as the queries above.
	 */
	@Override
	public boolean isSCCRabbitMQConnected() {
		logger.trace("isSCCRabbitMQConnected()");
		
		// Reads the routing field at call time.
		if (serverStatusService==null) {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // The remote result goes through traceExit before being returned.
                return (boolean) logger.traceExit("isSCCRabbitMQConnected returns '<>'", isSCCRabbitMQConnected_rmq());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Key and label identify this query on the remote route.
						statsService.addStat("serverStatusService.isSCCRabbitMQConnected", "rmq", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.isSCCRabbitMQConnected", "rmq", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
		else {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // Local query result, routed through the logger like the remote one.
                return (boolean) logger.traceExit("isSCCRabbitMQConnected returns '<>'", isSCCRabbitMQConnected_local());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Local success record for this query.
						statsService.addStat("serverStatusService.isSCCRabbitMQConnected", "local", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.isSCCRabbitMQConnected", "local", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
        
	}
	
    /**
     * Performs remote invocation on rabbitMQ invoker for method isSCCRabbitMQConnected.
     * 
     * @return boolean returned by remote invocation.
     */
    private boolean isSCCRabbitMQConnected_rmq() {
        // Entry log for the remote call.
        logger.info("isSCCRabbitMQConnected_rmq()");

        Object[] params = { };

        final String routingKey = RoutingKey.buildRouitingKey(null);
        // The operation name literal must stay in step with the interface method by hand.
        final Boolean res = (Boolean) this.invoker.synchronousInvoke(params, "isSCCRabbitMQConnected", routingKey, false);

        // Unboxes the Boolean reply for the primitive return.
        return (boolean) logger.infoExit("isSCCRabbitMQConnected_rmq returns '<>'",res.booleanValue());

    }

	/**
	 * A void operation that changes state on the target, routed and timed like the queries but
	 * with no value passing through traceExit.
	 */
	@Override
	public void setSolrConnected(boolean connected) {
		// Logs the argument at entry, since there is no result to log on exit.
		logger.trace("setSolrConnected(connected='<>')",connected);
		
		// With no local bean, the new value is sent over the invoker instead of being applied in
		// this process.
		if (serverStatusService==null) {
			long start = System.nanoTime();
			boolean errored = false;
			try {
				// Unlike the queries, the call is a plain statement, and control falls through to
				// the exit trace after the routing block.
				setSolrConnected_rmq(connected);
			}
			catch (Throwable ex) {
				errored = true;
				// Failures in the update propagate after being flagged for the stats record.
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Successful remote updates are recorded under the setter's own key.
						statsService.addStat("serverStatusService.setSolrConnected", "rmq", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.setSolrConnected", "rmq", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
		else {
			long start = System.nanoTime();
			boolean errored = false;
			try {
				// Applies the value through the local helper, which adds its own null check and
				// exception wrapping.
				setSolrConnected_local(connected);
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Local update timing, recorded with the "local" label.
						statsService.addStat("serverStatusService.setSolrConnected", "local", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.setSolrConnected", "local", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
        

        // Reached only when the routed call completed, because exceptions leave the method from
        // the try blocks above.
        logger.traceExit("setSolrConnected returns",null);

    }
	
    /**
     * Performs remote invocation on rabbitMQ invoker for method setSolrConnected.
     * 
     * @param connected  [boolean] param passed to remote invocation.
     */
    private void setSolrConnected_rmq(boolean connected) {
        // Logs the value being sent.
        logger.info("setSolrConnected_rmq(connected='<>')", connected);

        // The boolean argument is autoboxed into the positional array.
        Object[] params = { connected };

        final String routingKey = RoutingKey.buildRouitingKey(null);
        // The reply is ignored; the call blocks until the invoker returns, and any exception it
        // throws propagates to the wrapper.
        this.invoker.synchronousInvoke(params, "setSolrConnected", routingKey, false);

        // The exit is logged only after the synchronous call has returned.
        logger.infoExit("setSolrConnected_rmq returns",null);

    }

	/**
	 * Boolean query following the same dispatch pattern.
	 */
	@Override
	public boolean isAerospikeConnected() {
		logger.trace("isAerospikeConnected()");
		
		// The route is chosen from the current bean reference.
		if (serverStatusService==null) {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // Remote result passes through traceExit before being returned.
                return (boolean) logger.traceExit("isAerospikeConnected returns '<>'", isAerospikeConnected_rmq());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Remote success under this query's key.
						statsService.addStat("serverStatusService.isAerospikeConnected", "rmq", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.isAerospikeConnected", "rmq", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
		else {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // The local result takes the same logging path.
                return (boolean) logger.traceExit("isAerospikeConnected returns '<>'", isAerospikeConnected_local());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Local success record.
						statsService.addStat("serverStatusService.isAerospikeConnected", "local", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.isAerospikeConnected", "local", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
        
	}
	
    /**
     * Performs remote invocation on rabbitMQ invoker for method isAerospikeConnected.
     * 
     * @return boolean returned by remote invocation.
     */
    private boolean isAerospikeConnected_rmq() {
        // Entry log for the remote query.
        logger.info("isAerospikeConnected_rmq()");

        Object[] params = { };

        final String routingKey = RoutingKey.buildRouitingKey(null);
        // Named by string literal; the Boolean cast checks the reply type.
        final Boolean res = (Boolean) this.invoker.synchronousInvoke(params, "isAerospikeConnected", routingKey, false);

        // Unboxes for the primitive return after logging.
        return (boolean) logger.infoExit("isAerospikeConnected_rmq returns '<>'",res.booleanValue());

    }

	/**
	 * Returns a ServerStatus object, routed and timed like the other queries.
	 */
	@Override
	public ServerStatus getServerStatus() {
		logger.trace("getServerStatus()");
		
		// A null bean means the status object comes from the remote side.
		if (serverStatusService==null) {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // The remote status object is cast back after passing through traceExit.
                return (ServerStatus) logger.traceExit("getServerStatus returns '<>'", getServerStatus_rmq());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Remote success record for the status query.
						statsService.addStat("serverStatusService.getServerStatus", "rmq", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.getServerStatus", "rmq", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
		else {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // The local status object is returned through the same logger call.
                return (ServerStatus) logger.traceExit("getServerStatus returns '<>'", getServerStatus_local());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Local success record for the status query.
						statsService.addStat("serverStatusService.getServerStatus", "local", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.getServerStatus", "local", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
        
	}
	
    /**
     * Performs remote invocation on rabbitMQ invoker for method getServerStatus.
     * 
     * @return ServerStatus returned by remote invocation.
     */
    private ServerStatus getServerStatus_rmq() {
        // Entry log for the remote status fetch.
        logger.info("getServerStatus_rmq()");

        Object[] params = { };

        final String routingKey = RoutingKey.buildRouitingKey(null);
        // The reply is cast to ServerStatus; a null reply passes through the cast unchanged.
        final ServerStatus res = (ServerStatus) this.invoker.synchronousInvoke(params, "getServerStatus", routingKey, false);

        // Logs and returns the status object received.
        return (ServerStatus) logger.infoExit("getServerStatus_rmq returns '<>'",res);

    }

	/**
	 * A query that takes a tenant id. The id is passed through unchanged on both routes, including
	 * null, because nothing here validates it.
	 */
	@Override
	public boolean isSCCMySQLConnected(Long tenantId) {
		// The tenant id appears in the entry trace.
		logger.trace("isSCCMySQLConnected(tenantId='<>')",tenantId);
		
		// Routing does not depend on the tenant id, only on whether a local bean is set.
		if (serverStatusService==null) {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // The tenant id is forwarded to the remote helper.
                return (boolean) logger.traceExit("isSCCMySQLConnected returns '<>'", isSCCMySQLConnected_rmq(tenantId));
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// The stats key carries no tenant id, so results for all tenants share one
						// metric.
						statsService.addStat("serverStatusService.isSCCMySQLConnected", "rmq", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.isSCCMySQLConnected", "rmq", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
		else {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // The tenant id is forwarded to the local helper unchanged.
                return (boolean) logger.traceExit("isSCCMySQLConnected returns '<>'", isSCCMySQLConnected_local(tenantId));
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Local record under the same tenant-independent key.
						statsService.addStat("serverStatusService.isSCCMySQLConnected", "local", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.isSCCMySQLConnected", "local", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
        
	}
	
    /**
     * Performs remote invocation on rabbitMQ invoker for method isSCCMySQLConnected.
     * 
     * @param tenantId  [Long] param passed to remote invocation.
     * @return boolean returned by remote invocation.
     */
    private boolean isSCCMySQLConnected_rmq(Long tenantId) {
        // The tenant id appears in the remote entry log.
        logger.info("isSCCMySQLConnected_rmq(tenantId='<>')", tenantId);

        // The tenant id is the only positional argument, and a null id goes into the array as is.
        Object[] params = { tenantId };

        final String routingKey = RoutingKey.buildRouitingKey(null);
        // The reply is cast to Boolean as in the other boolean helpers.
        final Boolean res = (Boolean) this.invoker.synchronousInvoke(params, "isSCCMySQLConnected", routingKey, false);

        // Unboxed for the primitive return after logging.
        return (boolean) logger.infoExit("isSCCMySQLConnected_rmq returns '<>'",res.booleanValue());

    }

	/**
	 * Boolean query with the standard dispatch and timing.
	 */
	@Override
	public boolean isVCCRabbitMQConnected() {
		logger.trace("isVCCRabbitMQConnected()");
		
		// Reads the routing field at call time.
		if (serverStatusService==null) {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // Remote result logged and returned.
                return (boolean) logger.traceExit("isVCCRabbitMQConnected returns '<>'", isVCCRabbitMQConnected_rmq());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Remote success record.
						statsService.addStat("serverStatusService.isVCCRabbitMQConnected", "rmq", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.isVCCRabbitMQConnected", "rmq", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
		else {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // Local result logged and returned.
                return (boolean) logger.traceExit("isVCCRabbitMQConnected returns '<>'", isVCCRabbitMQConnected_local());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Local success record.
						statsService.addStat("serverStatusService.isVCCRabbitMQConnected", "local", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.isVCCRabbitMQConnected", "local", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
        
	}
	
    /**
     * Performs remote invocation on rabbitMQ invoker for method isVCCRabbitMQConnected.
     * 
     * @return boolean returned by remote invocation.
     */
    private boolean isVCCRabbitMQConnected_rmq() {
        // Entry log for the remote query.
        logger.info("isVCCRabbitMQConnected_rmq()");

        Object[] params = { };

        final String routingKey = RoutingKey.buildRouitingKey(null);
        // Named by string literal, with a Boolean reply expected.
        final Boolean res = (Boolean) this.invoker.synchronousInvoke(params, "isVCCRabbitMQConnected", routingKey, false);

        // Unboxes the reply after logging it.
        return (boolean) logger.infoExit("isVCCRabbitMQConnected_rmq returns '<>'",res.booleanValue());

    }

	/**
	 * A query with a String result, routed and timed like the others.
	 */
	@Override
	public String getStatus() {
		logger.trace("getStatus()");
		
		// A null bean sends the query remotely.
		if (serverStatusService==null) {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // The String result is cast back after traceExit.
                return (String) logger.traceExit("getStatus returns '<>'", getStatus_rmq());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Remote success record for getStatus.
						statsService.addStat("serverStatusService.getStatus", "rmq", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.getStatus", "rmq", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
		else {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // Local String result through the same logging path.
                return (String) logger.traceExit("getStatus returns '<>'", getStatus_local());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Local success record for getStatus.
						statsService.addStat("serverStatusService.getStatus", "local", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.getStatus", "local", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
        
	}
	
    /**
     * Performs remote invocation on rabbitMQ invoker for method getStatus.
     * 
     * @return String returned by remote invocation.
     */
    private String getStatus_rmq() {
        // Entry log for the remote string query.
        logger.info("getStatus_rmq()");

        Object[] params = { };

        final String routingKey = RoutingKey.buildRouitingKey(null);
        // The reply must be a String or null, or the cast throws.
        final String res = (String) this.invoker.synchronousInvoke(params, "getStatus", routingKey, false);

        // Logs and returns the string received.
        return (String) logger.infoExit("getStatus_rmq returns '<>'",res);

    }

	/**
	 * Boolean query with the standard two-route dispatch.
	 */
	@Override
	public boolean isSCCRabbitMQQualifiedToConnect() {
		logger.trace("isSCCRabbitMQQualifiedToConnect()");
		
		// The route is chosen from the current bean reference.
		if (serverStatusService==null) {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // Remote result logged and returned.
                return (boolean) logger.traceExit("isSCCRabbitMQQualifiedToConnect returns '<>'", isSCCRabbitMQQualifiedToConnect_rmq());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Remote success record.
						statsService.addStat("serverStatusService.isSCCRabbitMQQualifiedToConnect", "rmq", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.isSCCRabbitMQQualifiedToConnect", "rmq", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
		else {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // Local result logged and returned.
                return (boolean) logger.traceExit("isSCCRabbitMQQualifiedToConnect returns '<>'", isSCCRabbitMQQualifiedToConnect_local());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Local success record.
						statsService.addStat("serverStatusService.isSCCRabbitMQQualifiedToConnect", "local", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.isSCCRabbitMQQualifiedToConnect", "local", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
        
	}
	
    /**
     * Performs remote invocation on rabbitMQ invoker for method isSCCRabbitMQQualifiedToConnect.
     * 
     * @return boolean returned by remote invocation.
     */
    private boolean isSCCRabbitMQQualifiedToConnect_rmq() {
        // Entry log for the remote query.
        logger.info("isSCCRabbitMQQualifiedToConnect_rmq()");

        Object[] params = { };

        final String routingKey = RoutingKey.buildRouitingKey(null);
        // Boolean reply expected for this named operation.
        final Boolean res = (Boolean) this.invoker.synchronousInvoke(params, "isSCCRabbitMQQualifiedToConnect", routingKey, false);

        // Unboxes after logging.
        return (boolean) logger.infoExit("isSCCRabbitMQQualifiedToConnect_rmq returns '<>'",res.booleanValue());

    }

	/**
	 * Boolean query with the same dispatch as the other status checks.
	 */
	@Override
	public boolean isSolrConnected() {
		logger.trace("isSolrConnected()");
		
		// Reads the routing field at call time.
		if (serverStatusService==null) {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // Remote result logged and returned.
                return (boolean) logger.traceExit("isSolrConnected returns '<>'", isSolrConnected_rmq());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Remote success record.
						statsService.addStat("serverStatusService.isSolrConnected", "rmq", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.isSolrConnected", "rmq", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
		else {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // Local result logged and returned.
                return (boolean) logger.traceExit("isSolrConnected returns '<>'", isSolrConnected_local());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Local success record.
						statsService.addStat("serverStatusService.isSolrConnected", "local", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.isSolrConnected", "local", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
        
	}
	
    /**
     * Performs remote invocation on rabbitMQ invoker for method isSolrConnected.
     * 
     * @return boolean returned by remote invocation.
     */
    private boolean isSolrConnected_rmq() {
        // Entry log for the remote query.
        logger.info("isSolrConnected_rmq()");

        Object[] params = { };

        final String routingKey = RoutingKey.buildRouitingKey(null);
        // Boolean reply expected for this named operation.
        final Boolean res = (Boolean) this.invoker.synchronousInvoke(params, "isSolrConnected", routingKey, false);

        // Unboxes after logging.
        return (boolean) logger.infoExit("isSolrConnected_rmq returns '<>'",res.booleanValue());

    }

	/**
	 * A void update routed like setSolrConnected, with the exit traced after the routing block.
	 */
	@Override
	public void setSCCRabbitMQConnected(boolean connected) {
		logger.trace("setSCCRabbitMQConnected(connected='<>')",connected);
		
		// A null bean sends the update over the invoker.
		if (serverStatusService==null) {
			long start = System.nanoTime();
			boolean errored = false;
			try {
				// The value is forwarded to the remote helper.
				setSCCRabbitMQConnected_rmq(connected);
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Remote update record under the setter's key.
						statsService.addStat("serverStatusService.setSCCRabbitMQConnected", "rmq", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.setSCCRabbitMQConnected", "rmq", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
		else {
			long start = System.nanoTime();
			boolean errored = false;
			try {
				// The value is applied through the local helper.
				setSCCRabbitMQConnected_local(connected);
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Local update record.
						statsService.addStat("serverStatusService.setSCCRabbitMQConnected", "local", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.setSCCRabbitMQConnected", "local", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
        

        // Reached only after the routed update returned normally.
        logger.traceExit("setSCCRabbitMQConnected returns",null);

    }
	
    /**
     * Performs remote invocation on rabbitMQ invoker for method setSCCRabbitMQConnected.
     * 
     * @param connected  [boolean] param passed to remote invocation.
     */
    private void setSCCRabbitMQConnected_rmq(boolean connected) {
        // Logs the value being sent.
        logger.info("setSCCRabbitMQConnected_rmq(connected='<>')", connected);

        // Autoboxed into the single-slot argument array.
        Object[] params = { connected };

        final String routingKey = RoutingKey.buildRouitingKey(null);
        // The reply is discarded; the call is synchronous.
        this.invoker.synchronousInvoke(params, "setSCCRabbitMQConnected", routingKey, false);

        // Exit logged after the remote call returns.
        logger.infoExit("setSCCRabbitMQConnected_rmq returns",null);

    }

	/**
	 * A void update with the same shape as the other connection setters.
	 */
	@Override
	public void setVCCRabbitMQConnected(boolean connected) {
		logger.trace("setVCCRabbitMQConnected(connected='<>')",connected);
		
		// Reads the routing field at call time.
		if (serverStatusService==null) {
			long start = System.nanoTime();
			boolean errored = false;
			try {
				// The value is forwarded to the remote helper.
				setVCCRabbitMQConnected_rmq(connected);
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Remote update record.
						statsService.addStat("serverStatusService.setVCCRabbitMQConnected", "rmq", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.setVCCRabbitMQConnected", "rmq", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
		else {
			long start = System.nanoTime();
			boolean errored = false;
			try {
				// The value is applied through the local helper.
				setVCCRabbitMQConnected_local(connected);
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Local update record.
						statsService.addStat("serverStatusService.setVCCRabbitMQConnected", "local", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.setVCCRabbitMQConnected", "local", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
        

        // Reached only on normal completion.
        logger.traceExit("setVCCRabbitMQConnected returns",null);

    }
	
    /**
     * Performs remote invocation on rabbitMQ invoker for method setVCCRabbitMQConnected.
     * 
     * @param connected  [boolean] param passed to remote invocation.
     */
    private void setVCCRabbitMQConnected_rmq(boolean connected) {
        // Logs the value being sent.
        logger.info("setVCCRabbitMQConnected_rmq(connected='<>')", connected);

        // A single positional argument.
        Object[] params = { connected };

        final String routingKey = RoutingKey.buildRouitingKey(null);
        // Synchronous send; the reply is ignored.
        this.invoker.synchronousInvoke(params, "setVCCRabbitMQConnected", routingKey, false);

        // Exit logged after the send.
        logger.infoExit("setVCCRabbitMQConnected_rmq returns",null);

    }

	/**
	 * A three-argument update. All three values are forwarded in interface order on both routes,
	 * and none is checked for null here.
	 */
	@Override
	public void setSCCMySQLConnected(Long tenantId, boolean connected, SourceType sourceType) {
		// All three arguments appear in the entry trace.
		logger.trace("setSCCMySQLConnected(tenantId='<>', connected='<>', sourceType='<>')",tenantId,connected,sourceType);
		
		// Routing ignores the arguments and depends only on the local bean.
		if (serverStatusService==null) {
			long start = System.nanoTime();
			boolean errored = false;
			try {
				// Arguments are forwarded unchanged to the remote helper.
				setSCCMySQLConnected_rmq(tenantId, connected, sourceType);
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// The key has no tenant or source part, so updates for every tenant share
						// one metric.
						statsService.addStat("serverStatusService.setSCCMySQLConnected", "rmq", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.setSCCMySQLConnected", "rmq", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
		else {
			long start = System.nanoTime();
			boolean errored = false;
			try {
				// Arguments are forwarded unchanged to the local helper.
				setSCCMySQLConnected_local(tenantId, connected, sourceType);
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Local update record.
						statsService.addStat("serverStatusService.setSCCMySQLConnected", "local", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.setSCCMySQLConnected", "local", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
        

        // Reached only after the update returned normally.
        logger.traceExit("setSCCMySQLConnected returns",null);

    }
	
    /**
     * Performs remote invocation on rabbitMQ invoker for method setSCCMySQLConnected.
     * 
     * @param tenantId  [Long] param passed to remote invocation.
     * @param connected  [boolean] param passed to remote invocation.
     * @param sourceType  [SourceType] param passed to remote invocation.
     */
    private void setSCCMySQLConnected_rmq(Long tenantId, boolean connected, SourceType sourceType) {
        // Logs all three values sent remotely.
        logger.info("setSCCMySQLConnected_rmq(tenantId='<>', connected='<>', sourceType='<>')", tenantId, connected, sourceType);

        // The array keeps the interface parameter order; the boolean is autoboxed, and a null
        // tenantId or sourceType goes in as null.
        Object[] params = { tenantId, connected, sourceType };

        final String routingKey = RoutingKey.buildRouitingKey(null);
        // Synchronous send with the reply ignored.
        this.invoker.synchronousInvoke(params, "setSCCMySQLConnected", routingKey, false);

        // Exit logged after the send.
        logger.infoExit("setSCCMySQLConnected_rmq returns",null);

    }

	/**
	 * Boolean query with the standard dispatch and timing.
	 */
	@Override
	public boolean isSolrQualifiedToConnect() {
		logger.trace("isSolrQualifiedToConnect()");
		
		// Reads the routing field at call time.
		if (serverStatusService==null) {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // Remote result logged and returned.
                return (boolean) logger.traceExit("isSolrQualifiedToConnect returns '<>'", isSolrQualifiedToConnect_rmq());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Remote success record.
						statsService.addStat("serverStatusService.isSolrQualifiedToConnect", "rmq", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.isSolrQualifiedToConnect", "rmq", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
		else {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // Local result logged and returned.
                return (boolean) logger.traceExit("isSolrQualifiedToConnect returns '<>'", isSolrQualifiedToConnect_local());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Local success record.
						statsService.addStat("serverStatusService.isSolrQualifiedToConnect", "local", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.isSolrQualifiedToConnect", "local", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
        
	}
	
    /**
     * Performs remote invocation on rabbitMQ invoker for method isSolrQualifiedToConnect.
     * 
     * @return boolean returned by remote invocation.
     */
    private boolean isSolrQualifiedToConnect_rmq() {
        // Entry log for the remote query.
        logger.info("isSolrQualifiedToConnect_rmq()");

        Object[] params = { };

        final String routingKey = RoutingKey.buildRouitingKey(null);
        // Boolean reply expected for this named operation.
        final Boolean res = (Boolean) this.invoker.synchronousInvoke(params, "isSolrQualifiedToConnect", routingKey, false);

        // Unboxes after logging.
        return (boolean) logger.infoExit("isSolrQualifiedToConnect_rmq returns '<>'",res.booleanValue());

    }

	/**
	 * A void update with the same routing and stats pattern as the other setters.
	 */
	@Override
	public void setAerospikeConnected(boolean connected) {
		logger.trace("setAerospikeConnected(connected='<>')",connected);
		
		// A null bean sends the update remotely.
		if (serverStatusService==null) {
			long start = System.nanoTime();
			boolean errored = false;
			try {
				// The value is forwarded to the remote helper.
				setAerospikeConnected_rmq(connected);
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Remote update record.
						statsService.addStat("serverStatusService.setAerospikeConnected", "rmq", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.setAerospikeConnected", "rmq", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
		else {
			long start = System.nanoTime();
			boolean errored = false;
			try {
				// The value is applied through the local helper.
				setAerospikeConnected_local(connected);
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Local update record.
						statsService.addStat("serverStatusService.setAerospikeConnected", "local", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.setAerospikeConnected", "local", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
        

        // Reached only on normal completion.
        logger.traceExit("setAerospikeConnected returns",null);

    }
	
    /**
     * Performs remote invocation on rabbitMQ invoker for method setAerospikeConnected.
     * 
     * @param connected  [boolean] param passed to remote invocation.
     */
    private void setAerospikeConnected_rmq(boolean connected) {
        // Logs the value being sent.
        logger.info("setAerospikeConnected_rmq(connected='<>')", connected);

        // A single autoboxed argument.
        Object[] params = { connected };

        final String routingKey = RoutingKey.buildRouitingKey(null);
        // Synchronous send; the reply is discarded.
        this.invoker.synchronousInvoke(params, "setAerospikeConnected", routingKey, false);

        // Exit logged after the send.
        logger.infoExit("setAerospikeConnected_rmq returns",null);

    }

	/**
	 * The last boolean query, following the same dispatch and timing.
	 */
	@Override
	public boolean isVCCRabbitMQQualifiedToConnect() {
		logger.trace("isVCCRabbitMQQualifiedToConnect()");
		
		// Reads the routing field at call time.
		if (serverStatusService==null) {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // Remote result logged and returned.
                return (boolean) logger.traceExit("isVCCRabbitMQQualifiedToConnect returns '<>'", isVCCRabbitMQQualifiedToConnect_rmq());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Remote success record.
						statsService.addStat("serverStatusService.isVCCRabbitMQQualifiedToConnect", "rmq", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.isVCCRabbitMQQualifiedToConnect", "rmq", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
		else {
			long start = System.nanoTime();
			boolean errored = false;
			try {
                // Local result logged and returned.
                return (boolean) logger.traceExit("isVCCRabbitMQQualifiedToConnect returns '<>'", isVCCRabbitMQQualifiedToConnect_local());
			}
			catch (Throwable ex) {
				errored = true;
				throw ex;
			}
			finally {
				if (statsService!=null) {
					if (!errored) {
						// Local success record.
						statsService.addStat("serverStatusService.isVCCRabbitMQQualifiedToConnect", "local", false, start, System.nanoTime() - start);
					} else {
						statsService.addStat("serverStatusService.isVCCRabbitMQQualifiedToConnect", "local", true, start, System.nanoTime() - start);
					}	
				}
			}
		}
        
	}
	
    /**
     * Performs remote invocation on rabbitMQ invoker for method isVCCRabbitMQQualifiedToConnect.
     * 
     * @return boolean returned by remote invocation.
     */
    private boolean isVCCRabbitMQQualifiedToConnect_rmq() {
        // Entry log for the remote query.
        logger.info("isVCCRabbitMQQualifiedToConnect_rmq()");

        Object[] params = { };

        final String routingKey = RoutingKey.buildRouitingKey(null);
        // Boolean reply expected for this named operation.
        final Boolean res = (Boolean) this.invoker.synchronousInvoke(params, "isVCCRabbitMQQualifiedToConnect", routingKey, false);

        // Unboxes after logging.
        return (boolean) logger.infoExit("isVCCRabbitMQQualifiedToConnect_rmq returns '<>'",res.booleanValue());

    }

    /**
     * Creates service context for synchronous invocation.
     * 
     * @param operationName {@link String} operation name.
     * 
     * @return instance of {@link ServiceContext} holding interface name, operation name and protocol.
     */
    private ServiceContext createSyncInvokeContext(final String operationName) {
        // Creates a new context on every call, so no context is shared between calls; the fields
        // are set one by one on the fresh object.
        ServiceContext context = new ServiceContext();

        // The interface name comes from the static serviceName field.
        context.setServiceInterfaceName(serviceName);

        // The operation name is whatever string the caller passes.
        context.setOperationName(operationName);

        // The protocol is always set to LOCAL here.
        context.setProtocolEnum(ProtocolEnum.LOCAL);

        return context;
    }
    
    /**
     * Local invocation of method getChannelStatuses defined in IServerStatusService.
     * 
     * @return instance of ChannelStatuses.
     */
    private ChannelStatuses getChannelStatuses_local() {
        // Each local helper follows this shape: check the bean, delegate to it, and turn failures
        // into F9RuntimeException.
        try {
            // The bean reference is checked again at call time, so a null field fails with a retry
            // message instead of a NullPointerException.
            if (this.serverStatusService==null) {
                logger.trace("service serverStatusService not initialized yet.");
                    // This exception is caught by the first catch below and rethrown as is, not
                    // wrapped.
                    throw new F9RuntimeException("serverStatusService is initializing now, please retry in few seconds.");
            }

            
            // The cast is to the method's own return type and does not change the value.
            return (ChannelStatuses) serverStatusService.getChannelStatuses();
        } catch (F9RuntimeException f9ex) {
            // Framework exceptions are logged by their cause when they have one, so the underlying
            // failure shows in the log, and are then rethrown without being wrapped again.
            logger.catching(f9ex.getCause()==null?f9ex:f9ex.getCause());
            // The cast relies on logger.throwing returning the exception it was given.
            throw (F9RuntimeException) logger.throwing(f9ex);
        } catch (Throwable t) {
            // Any other Throwable, Errors included, is logged together with its direct cause.
            logger.catching(t);
            if(t.getCause()!=null) {
                logger.catching(t.getCause());
            }
            // Wrapping means every failure from the local bean reaches the caller as
            // F9RuntimeException, with what logger.throwing returns for t passed to its
            // constructor.
            throw new F9RuntimeException(logger.throwing(t));
        }
    }

    /**
     * Local invocation of method isAerospikeQualifiedToConnect defined in IServerStatusService.
     * 
     * @return instance of boolean.
     */
    private boolean isAerospikeQualifiedToConnect_local() {
        // Same check, delegate and wrap shape as the other local helpers.
        try {
            if (this.serverStatusService==null) {
                logger.trace("service serverStatusService not initialized yet.");
                    throw new F9RuntimeException("serverStatusService is initializing now, please retry in few seconds.");
            }

            
            // The bean's boolean is returned directly; the cast has no effect.
            return (boolean) serverStatusService.isAerospikeQualifiedToConnect();
        } catch (F9RuntimeException f9ex) {
            // Rethrows framework exceptions after logging their cause.
            logger.catching(f9ex.getCause()==null?f9ex:f9ex.getCause());
            throw (F9RuntimeException) logger.throwing(f9ex);
        } catch (Throwable t) {
            logger.catching(t);
            if(t.getCause()!=null) {
                logger.catching(t.getCause());
            }
            // Wraps all other failures.
            throw new F9RuntimeException(logger.throwing(t));
        }
    }

    /**
     * Local invocation of method isSCCRabbitMQConnected defined in IServerStatusService.
     * 
     * @return instance of boolean.
     */
    private boolean isSCCRabbitMQConnected_local() {
        // Local helper for the boolean query.
        try {
            if (this.serverStatusService==null) {
                logger.trace("service serverStatusService not initialized yet.");
                    throw new F9RuntimeException("serverStatusService is initializing now, please retry in few seconds.");
            }

            
            // Direct delegation to the bean.
            return (boolean) serverStatusService.isSCCRabbitMQConnected();
        } catch (F9RuntimeException f9ex) {
            logger.catching(f9ex.getCause()==null?f9ex:f9ex.getCause());
            throw (F9RuntimeException) logger.throwing(f9ex);
        } catch (Throwable t) {
            logger.catching(t);
            if(t.getCause()!=null) {
                logger.catching(t.getCause());
            }
            // Wraps non-framework failures.
            throw new F9RuntimeException(logger.throwing(t));
        }
    }

    /**
     * Local invocation of method setSolrConnected defined in IServerStatusService.
     *
     */
    private void setSolrConnected_local(boolean connected) {
        // Local helper for a void update; it has no result to return.
        try {
            if (this.serverStatusService==null) {
                logger.trace("service serverStatusService not initialized yet.");
                    throw new F9RuntimeException("serverStatusService is initializing now, please retry in few seconds.");
            }

    		// Applies the value to the local bean.
    		serverStatusService.setSolrConnected(connected);        
        
    		// The explicit return ends the try normally, so neither catch block runs.
    		return;
        } catch (F9RuntimeException f9ex) {
            logger.catching(f9ex.getCause()==null?f9ex:f9ex.getCause());
            throw (F9RuntimeException) logger.throwing(f9ex);
        } catch (Throwable t) {
            logger.catching(t);
            if(t.getCause()!=null) {
                logger.catching(t.getCause());
            }
            // Failures during the update are wrapped the same way as for queries.
            throw new F9RuntimeException(logger.throwing(t));
        }
    }

    /**
     * Local invocation of method isAerospikeConnected defined in IServerStatusService.
     * 
     * @return instance of boolean.
     */
    private boolean isAerospikeConnected_local() {
        // Local helper for the boolean query.
        try {
            if (this.serverStatusService==null) {
                logger.trace("service serverStatusService not initialized yet.");
                    throw new F9RuntimeException("serverStatusService is initializing now, please retry in few seconds.");
            }

            
            // Direct delegation.
            return (boolean) serverStatusService.isAerospikeConnected();
        } catch (F9RuntimeException f9ex) {
            logger.catching(f9ex.getCause()==null?f9ex:f9ex.getCause());
            throw (F9RuntimeException) logger.throwing(f9ex);
        } catch (Throwable t) {
            logger.catching(t);
            if(t.getCause()!=null) {
                logger.catching(t.getCause());
            }
            // Wraps non-framework failures.
            throw new F9RuntimeException(logger.throwing(t));
        }
    }

    /**
     * Local invocation of method getServerStatus defined in IServerStatusService.
     * 
     * @return instance of ServerStatus.
     */
    private ServerStatus getServerStatus_local() {
        // Local helper returning the status object from the bean.
        try {
            if (this.serverStatusService==null) {
                logger.trace("service serverStatusService not initialized yet.");
                    throw new F9RuntimeException("serverStatusService is initializing now, please retry in few seconds.");
            }

            
            // The object is returned as the bean produced it.
            return (ServerStatus) serverStatusService.getServerStatus();
        } catch (F9RuntimeException f9ex) {
            logger.catching(f9ex.getCause()==null?f9ex:f9ex.getCause());
            throw (F9RuntimeException) logger.throwing(f9ex);
        } catch (Throwable t) {
            logger.catching(t);
            if(t.getCause()!=null) {
                logger.catching(t.getCause());
            }
            // Wraps non-framework failures.
            throw new F9RuntimeException(logger.throwing(t));
        }
    }

    /**
     * Local invocation of method isSCCMySQLConnected defined in IServerStatusService.
     * 
     * @return instance of boolean.
     */
    private boolean isSCCMySQLConnected_local(Long tenantId) {
        // The tenant id is passed through without checks.
        try {
            if (this.serverStatusService==null) {
                logger.trace("service serverStatusService not initialized yet.");
                    throw new F9RuntimeException("serverStatusService is initializing now, please retry in few seconds.");
            }

            
            // Delegates with the same tenant id the caller supplied.
            return (boolean) serverStatusService.isSCCMySQLConnected(tenantId);
        } catch (F9RuntimeException f9ex) {
            logger.catching(f9ex.getCause()==null?f9ex:f9ex.getCause());
            throw (F9RuntimeException) logger.throwing(f9ex);
        } catch (Throwable t) {
            logger.catching(t);
            if(t.getCause()!=null) {
                logger.catching(t.getCause());
            }
            // Wraps non-framework failures.
            throw new F9RuntimeException(logger.throwing(t));
        }
    }

    /**
     * Local invocation of method isVCCRabbitMQConnected defined in IServerStatusService.
     * 
     * @return instance of boolean.
     */
    private boolean isVCCRabbitMQConnected_local() {
        // Local helper for the boolean query.
        try {
            if (this.serverStatusService==null) {
                logger.trace("service serverStatusService not initialized yet.");
                    throw new F9RuntimeException("serverStatusService is initializing now, please retry in few seconds.");
            }

            
            // Direct delegation.
            return (boolean) serverStatusService.isVCCRabbitMQConnected();
        } catch (F9RuntimeException f9ex) {
            logger.catching(f9ex.getCause()==null?f9ex:f9ex.getCause());
            throw (F9RuntimeException) logger.throwing(f9ex);
        } catch (Throwable t) {
            logger.catching(t);
            if(t.getCause()!=null) {
                logger.catching(t.getCause());
            }
            // Wraps non-framework failures.
            throw new F9RuntimeException(logger.throwing(t));
        }
    }

    /**
     * Local invocation of method getStatus defined in IServerStatusService.
     * 
     * @return instance of String.
     */
    private String getStatus_local() {
        // Local helper for the String query.
        try {
            if (this.serverStatusService==null) {
                logger.trace("service serverStatusService not initialized yet.");
                    throw new F9RuntimeException("serverStatusService is initializing now, please retry in few seconds.");
            }

            
            // Returns the bean's string, null included.
            return (String) serverStatusService.getStatus();
        } catch (F9RuntimeException f9ex) {
            logger.catching(f9ex.getCause()==null?f9ex:f9ex.getCause());
            throw (F9RuntimeException) logger.throwing(f9ex);
        } catch (Throwable t) {
            logger.catching(t);
            if(t.getCause()!=null) {
                logger.catching(t.getCause());
            }
            // Wraps non-framework failures.
            throw new F9RuntimeException(logger.throwing(t));
        }
    }

    /**
     * Local invocation of method isSCCRabbitMQQualifiedToConnect defined in IServerStatusService.
     * 
     * @return instance of boolean.
     */
    private boolean isSCCRabbitMQQualifiedToConnect_local() {
        // Local helper for the boolean query.
        try {
            if (this.serverStatusService==null) {
                logger.trace("service serverStatusService not initialized yet.");
                    throw new F9RuntimeException("serverStatusService is initializing now, please retry in few seconds.");
            }

            
            // Direct delegation.
            return (boolean) serverStatusService.isSCCRabbitMQQualifiedToConnect();
        } catch (F9RuntimeException f9ex) {
            logger.catching(f9ex.getCause()==null?f9ex:f9ex.getCause());
            throw (F9RuntimeException) logger.throwing(f9ex);
        } catch (Throwable t) {
            logger.catching(t);
            if(t.getCause()!=null) {
                logger.catching(t.getCause());
            }
            // Wraps non-framework failures.
            throw new F9RuntimeException(logger.throwing(t));
        }
    }

    /**
     * Local invocation of method isSolrConnected defined in IServerStatusService.
     * 
     * @return instance of boolean.
     */
    private boolean isSolrConnected_local() {
        // Local helper for the boolean query.
        try {
            if (this.serverStatusService==null) {
                logger.trace("service serverStatusService not initialized yet.");
                    throw new F9RuntimeException("serverStatusService is initializing now, please retry in few seconds.");
            }

            
            // Direct delegation.
            return (boolean) serverStatusService.isSolrConnected();
        } catch (F9RuntimeException f9ex) {
            logger.catching(f9ex.getCause()==null?f9ex:f9ex.getCause());
            throw (F9RuntimeException) logger.throwing(f9ex);
        } catch (Throwable t) {
            logger.catching(t);
            if(t.getCause()!=null) {
                logger.catching(t.getCause());
            }
            // Wraps non-framework failures.
            throw new F9RuntimeException(logger.throwing(t));
        }
    }

    /**
     * Local invocation of method setSCCRabbitMQConnected defined in IServerStatusService.
     *
     */
    private void setSCCRabbitMQConnected_local(boolean connected) {
        // Local helper for a void update.
        try {
            if (this.serverStatusService==null) {
                logger.trace("service serverStatusService not initialized yet.");
                    throw new F9RuntimeException("serverStatusService is initializing now, please retry in few seconds.");
            }

    		// Applies the value to the local bean.
    		serverStatusService.setSCCRabbitMQConnected(connected);        
        
    		return;
        } catch (F9RuntimeException f9ex) {
            logger.catching(f9ex.getCause()==null?f9ex:f9ex.getCause());
            throw (F9RuntimeException) logger.throwing(f9ex);
        } catch (Throwable t) {
            logger.catching(t);
            if(t.getCause()!=null) {
                logger.catching(t.getCause());
            }
            // Wraps non-framework failures.
            throw new F9RuntimeException(logger.throwing(t));
        }
    }

    /**
     * Local invocation of method setVCCRabbitMQConnected defined in IServerStatusService.
     *
     */
    private void setVCCRabbitMQConnected_local(boolean connected) {
        // Local helper for a void update.
        try {
            if (this.serverStatusService==null) {
                logger.trace("service serverStatusService not initialized yet.");
                    throw new F9RuntimeException("serverStatusService is initializing now, please retry in few seconds.");
            }

    		// Applies the value to the local bean.
    		serverStatusService.setVCCRabbitMQConnected(connected);        
        
    		return;
        } catch (F9RuntimeException f9ex) {
            logger.catching(f9ex.getCause()==null?f9ex:f9ex.getCause());
            throw (F9RuntimeException) logger.throwing(f9ex);
        } catch (Throwable t) {
            logger.catching(t);
            if(t.getCause()!=null) {
                logger.catching(t.getCause());
            }
            // Wraps non-framework failures.
            throw new F9RuntimeException(logger.throwing(t));
        }
    }

    /**
     * Local invocation of method setSCCMySQLConnected defined in IServerStatusService.
     *
     */
    private void setSCCMySQLConnected_local(Long tenantId, boolean connected, SourceType sourceType) {
        // Local helper for the three-argument update, with all values passed through as received.
        try {
            if (this.serverStatusService==null) {
                logger.trace("service serverStatusService not initialized yet.");
                    throw new F9RuntimeException("serverStatusService is initializing now, please retry in few seconds.");
            }

    		// Keeps the interface parameter order.
    		serverStatusService.setSCCMySQLConnected(tenantId, connected, sourceType);        
        
    		return;
        } catch (F9RuntimeException f9ex) {
            logger.catching(f9ex.getCause()==null?f9ex:f9ex.getCause());
            throw (F9RuntimeException) logger.throwing(f9ex);
        } catch (Throwable t) {
            logger.catching(t);
            if(t.getCause()!=null) {
                logger.catching(t.getCause());
            }
            // Wraps non-framework failures.
            throw new F9RuntimeException(logger.throwing(t));
        }
    }

    /**
     * Local invocation of method isSolrQualifiedToConnect defined in IServerStatusService.
     * 
     * @return instance of boolean.
     */
    private boolean isSolrQualifiedToConnect_local() {
        // Local helper for the boolean query.
        try {
            if (this.serverStatusService==null) {
                logger.trace("service serverStatusService not initialized yet.");
                    throw new F9RuntimeException("serverStatusService is initializing now, please retry in few seconds.");
            }

            
            // Direct delegation.
            return (boolean) serverStatusService.isSolrQualifiedToConnect();
        } catch (F9RuntimeException f9ex) {
            logger.catching(f9ex.getCause()==null?f9ex:f9ex.getCause());
            throw (F9RuntimeException) logger.throwing(f9ex);
        } catch (Throwable t) {
            logger.catching(t);
            if(t.getCause()!=null) {
                logger.catching(t.getCause());
            }
            // Wraps non-framework failures.
            throw new F9RuntimeException(logger.throwing(t));
        }
    }

    /**
     * Local invocation of method setAerospikeConnected defined in IServerStatusService.
     *
     */
    private void setAerospikeConnected_local(boolean connected) {
        // Local helper for a void update.
        try {
            if (this.serverStatusService==null) {
                logger.trace("service serverStatusService not initialized yet.");
                    throw new F9RuntimeException("serverStatusService is initializing now, please retry in few seconds.");
            }

    		// Applies the value to the local bean.
    		serverStatusService.setAerospikeConnected(connected);        
        
    		return;
        } catch (F9RuntimeException f9ex) {
            logger.catching(f9ex.getCause()==null?f9ex:f9ex.getCause());
            throw (F9RuntimeException) logger.throwing(f9ex);
        } catch (Throwable t) {
            logger.catching(t);
            if(t.getCause()!=null) {
                logger.catching(t.getCause());
            }
            // Wraps non-framework failures.
            throw new F9RuntimeException(logger.throwing(t));
        }
    }

    /**
     * Local invocation of method isVCCRabbitMQQualifiedToConnect defined in IServerStatusService.
     * 
     * @return instance of boolean.
     */
    private boolean isVCCRabbitMQQualifiedToConnect_local() {
        // Last local helper, with the same check, delegate and wrap shape.
        try {
            if (this.serverStatusService==null) {
                logger.trace("service serverStatusService not initialized yet.");
                    throw new F9RuntimeException("serverStatusService is initializing now, please retry in few seconds.");
            }

            
            // Direct delegation.
            return (boolean) serverStatusService.isVCCRabbitMQQualifiedToConnect();
        } catch (F9RuntimeException f9ex) {
            logger.catching(f9ex.getCause()==null?f9ex:f9ex.getCause());
            throw (F9RuntimeException) logger.throwing(f9ex);
        } catch (Throwable t) {
            logger.catching(t);
            if(t.getCause()!=null) {
                logger.catching(t.getCause());
            }
            // Wraps non-framework failures, so local-route callers see F9RuntimeException for
            // every failure.
            throw new F9RuntimeException(logger.throwing(t));
        }
    }


    
}
