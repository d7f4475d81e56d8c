/*
 * StatServiceClient is a client for IStatService that sends each stat operation either to a local
 * IStatService held in statService or over RabbitMQ through invoker. initialize() fills
 * statService from the Spring beans "statServiceProxy" or "statServiceImpl" and picks up an
 * invoker bean, failing when neither target exists. Each IStatService method checks statService:
 * when it is null, the _rmq variant sends the arguments by name through invoker.synchronousInvoke;
 * otherwise the _local variant delegates and wraps unexpected throwables in F9RuntimeException.
 * Each such call is timed with System.nanoTime() and, when the injected statsService is present,
 * reported to it as "statService.<operation>" with transport "rmq" or "local" and an error flag.
 */
package com.syratec.core.stat.client;

import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.stat.IStatConfig;
import com.syratec.core.stat.MetricConfig;
import com.syratec.core.stat.Metrics;
import com.syratec.core.stat.StatLevel;
import com.syratec.core.stat.StatStore;
import com.syratec.core.stat.interfaces.IStatService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.context.ServiceContext;
import com.syratec.svc.base.interfaces.IBeanInitProcessor;
import com.syratec.svc.base.protocol.ProtocolEnum;
import com.syratec.svc.base.rabbitmq.RabbitMQServiceInvoker;
import com.syratec.svc.base.rabbitmq.RoutingKey;

import java.util.Map;

import javax.annotation.Resource;

public class StatServiceClient implements IStatService, IBeanInitProcessor {

	/**
	 * The logger category is the class name under the "freedom.initprocessor." prefix, so log
	 * settings for that prefix also control this client's trace and info output.
	 */
	private static final ILogger logger = Log4jLogger.build( "freedom.initprocessor." + StatServiceClient.class.getName() );

	/**
	 * Interface name placed on the ServiceContext built by createSyncInvokeContext.
	 */
	private static String serviceName = "com.syratec.core.stat.interfaces.IStatService";

	/**
	 * Injected by resource name and used only to record call timings in the finally blocks. It
	 * differs from statService by one letter, and each timing block skips reporting when it is
	 * null.
	 */
	@Resource( name = "statServiceImpl" )
	private IStatService statsService;

	// used for RabbitMQ transport when no statService is available
	private RabbitMQServiceInvoker invoker;

	// used for local transport when set
	private IStatService statService;

	public IStatService getStatService() {
		logger.trace( "getStatService()" );
		return logger.traceExit( "getStatService returns '<>'", statService );
	}

	/**
	 * Setting a non-null target before initialize() keeps initialize() from replacing it and sends
	 * every operation down the local path.
	 */
	public void setStatService( IStatService statService ) {
		logger.trace( "setStatService(statService='<>')", statService );

		this.statService = statService;
		logger.traceExit( "setStatService returns", null );
	}

	public RabbitMQServiceInvoker getInvoker() {
		logger.trace( "getInvoker()" );
		return logger.traceExit( "getInvoker returns '<>'", invoker );
	}

	/**
	 * initialize() overwrites this value whenever the bean "statServiceRabbitMQServiceInvoker"
	 * exists, so a value set here survives only without that bean.
	 */
	public void setInvoker( RabbitMQServiceInvoker invoker ) {
		logger.trace( "setInvoker(invoker='<>')", invoker );

		this.invoker = invoker;
		logger.traceExit( "setInvoker returns", null );
	}

	/**
	 * Lookup order matters: "statServiceProxy" is tried first and "statServiceImpl" only if
	 * statService is still null, so with both beans present the proxy wins.
	 */
	@Override
	public void initialize() {
		logger.trace( "initialize()" );

		// prefer the proxy bean when present
		if( statService == null && SpringApplicationContext.containsBean( "statServiceProxy" ) ){
			statService = (IStatService) SpringApplicationContext.getBean( "statServiceProxy" );
		}

		// this is actual local implementation
		if( statService == null && SpringApplicationContext.containsBean( "statServiceImpl" ) ){
			statService = (IStatService) SpringApplicationContext.getBean( "statServiceImpl" );
		}

		// custom RabbitMQ invoker bean
		if( SpringApplicationContext.containsBean( "statServiceRabbitMQServiceInvoker" ) ){
			// Unlike the statService lookups this is not guarded by a null check, so the bean
			// replaces any invoker set earlier.
			invoker = (RabbitMQServiceInvoker) SpringApplicationContext.getBean( "statServiceRabbitMQServiceInvoker" );
		}

		// Fails only when both targets are missing. When both exist, every operation checks
		// statService first, so the local path is taken.
		if( invoker == null && statService == null ){
			throw new F9RuntimeException( "Configuraiton Exception. Needs one implementation for Client invocation." );
		}

		logger.traceExit( "initialize returns", null );
	}

	/**
	 * Timing pattern shared by all operations: start is read before delegating, the catch sets
	 * ie_error and rethrows, and finally reports the elapsed time. For example, start 1000 and end
	 * 4500 report a duration of 3500 ns. Rethrowing a caught Throwable compiles because the try
	 * body throws only unchecked exceptions.
	 */
	@Override
	public void addMetrics( Metrics metrics ) {
		logger.trace( "addMetrics(metrics='<>')", metrics );

		// for RABBITMQ transport
		if( statService == null ){
			long start = System.nanoTime();
			boolean ie_error = false;
			try{
				// Any exception, including one from the remote call, is still timed and reported
				// with the error flag true before it reaches the caller.
				addMetrics_rmq( metrics );
			}catch( Throwable ex ){
				ie_error = true;
				throw ex;
			}finally{
				if( statsService != null ){
					if( !ie_error ){
						statsService.addStat( "statService.addMetrics", "rmq", false, start, System.nanoTime() - start );
					}else{
						statsService.addStat( "statService.addMetrics", "rmq", true, start, System.nanoTime() - start );
					}
				}
			}
		}
		// for LOCAL transport
		else{
			long start = System.nanoTime();
			boolean ie_error = false;
			try{
				addMetrics_local( metrics );
			}catch( Throwable ex ){
				ie_error = true;
				throw ex;
			}finally{
				if( statsService != null ){
					if( !ie_error ){
						statsService.addStat( "statService.addMetrics", "local", false, start, System.nanoTime() - start );
					}else{
						statsService.addStat( "statService.addMetrics", "local", true, start, System.nanoTime() - start );
					}
				}
			}
		}

		logger.traceExit( "addMetrics returns", null );
	}

	private void addMetrics_rmq( Metrics metrics ) {
		logger.info( "addMetrics_rmq(metrics='<>')", metrics );

		// Each _rmq method builds its routing key the same way, with a null argument.
		String routingKey = RoutingKey.buildRouitingKey( null );
		// The reply is discarded; only a thrown exception signals failure to the caller.
		invoker.synchronousInvoke( new Object[]{ metrics }, "addMetrics", routingKey, false );

		logger.infoExit( "addMetrics_rmq returns", null );
	}

	@Override
	public Map<String, StatStore> getStats( StatLevel level ) {
		logger.trace( "getStats(level='<>')", level );

		// for rabbitmq transport
		if( statService == null ){
			long start = System.nanoTime();
			boolean ie_error = false;
			try{
				// A ClassCastException from the reply cast in getStats_rmq is thrown inside this
				// try, so it is reported with the error flag true.
				return logger.traceExit( "getStats returns '<>'", getStats_rmq( level ) );
			}catch( Throwable ex ){
				ie_error = true;
				throw ex;
			}finally{
				if( statsService != null ){
					if( !ie_error ){
						statsService.addStat( "statService.getStats", "rmq", false, start, System.nanoTime() - start );
					}else{
						statsService.addStat( "statService.getStats", "rmq", true, start, System.nanoTime() - start );
					}
				}
			}
		}
		// for local transport
		else{
			long start = System.nanoTime();
			boolean ie_error = false;
			try{
				return logger.traceExit( "getStats returns '<>'", getStats_local( level ) );
			}catch( Throwable ex ){
				ie_error = true;
				throw ex;
			}finally{
				if( statsService != null ){
					if( !ie_error ){
						statsService.addStat( "statService.getStats", "local", false, start, System.nanoTime() - start );
					}else{
						statsService.addStat( "statService.getStats", "local", true, start, System.nanoTime() - start );
					}
				}
			}
		}
	}

	private Map<String, StatStore> getStats_rmq( StatLevel level ) {
		logger.info( "getStats_rmq(level='<>')", level );

		String routingKey = RoutingKey.buildRouitingKey( null );
		// The reply arrives as Object and is cast to a raw Map, so a reply of another type fails
		// here, while a Map with other key or value types passes unchecked.
		return logger.infoExit( "getStats_rmq returns '<>'", (Map<String, StatStore>) invoker.synchronousInvoke( new Object[]{ level }, "getStats", routingKey, false ) );
	}

	@Override
	public boolean updateMetricConfig( MetricConfig metricConfig ) {
		logger.trace( "updateMetricConfig(metricConfig='<>')", metricConfig );

		// for rabbitmq transport
		if( statService == null ){
			long start = System.nanoTime();
			boolean ie_error = false;
			try{
				return logger.traceExit( "updateMetricConfig returns '<>'", updateMetricConfig_rmq( metricConfig ) );
			}catch( Throwable ex ){
				ie_error = true;
				throw ex;
			}finally{
				if( statsService != null ){
					if( !ie_error ){
						statsService.addStat( "statService.updateMetricConfig", "rmq", false, start, System.nanoTime() - start );
					}else{
						statsService.addStat( "statService.updateMetricConfig", "rmq", true, start, System.nanoTime() - start );
					}
				}
			}
		}
		// for local transport
		else{
			long start = System.nanoTime();
			boolean ie_error = false;
			try{
				return logger.traceExit( "updateMetricConfig returns '<>'", updateMetricConfig_local( metricConfig ) );
			}catch( Throwable ex ){
				ie_error = true;
				throw ex;
			}finally{
				if( statsService != null ){
					if( !ie_error ){
						statsService.addStat( "statService.updateMetricConfig", "local", false, start, System.nanoTime() - start );
					}else{
						statsService.addStat( "statService.updateMetricConfig", "local", true, start, System.nanoTime() - start );
					}
				}
			}
		}
	}

	private boolean updateMetricConfig_rmq( MetricConfig metricConfig ) {
		logger.info( "updateMetricConfig_rmq(metricConfig='<>')", metricConfig );

		String routingKey = RoutingKey.buildRouitingKey( null );
		// Casting the Object reply to boolean unboxes it as Boolean: a null reply throws
		// NullPointerException and a non-Boolean reply throws ClassCastException.
		return logger.infoExit( "updateMetricConfig_rmq returns '<>'", (boolean) invoker.synchronousInvoke( new Object[]{ metricConfig }, "updateMetricConfig", routingKey, false ) );
	}

	@Override
	public boolean isStatEnabledForMetric( String metric ) {
		logger.trace( "isStatEnabledForMetric(metric='<>')", metric );

		// for rabbitmq transport
		if( statService == null ){
			long start = System.nanoTime();
			boolean ie_error = false;
			try{
				return logger.traceExit( "isStatEnabledForMetric returns '<>'", isStatEnabledForMetric_rmq( metric ) );
			}catch( Throwable ex ){
				ie_error = true;
				throw ex;
			}finally{
				if( statsService != null ){
					if( !ie_error ){
						statsService.addStat( "statService.isStatEnabledForMetric", "rmq", false, start, System.nanoTime() - start );
					}else{
						statsService.addStat( "statService.isStatEnabledForMetric", "rmq", true, start, System.nanoTime() - start );
					}
				}
			}
		}
		// for local transport
		else{
			long start = System.nanoTime();
			boolean ie_error = false;
			try{
				return logger.traceExit( "isStatEnabledForMetric returns '<>'", isStatEnabledForMetric_local( metric ) );
			}catch( Throwable ex ){
				ie_error = true;
				throw ex;
			}finally{
				if( statsService != null ){
					if( !ie_error ){
						statsService.addStat( "statService.isStatEnabledForMetric", "local", false, start, System.nanoTime() - start );
					}else{
						statsService.addStat( "statService.isStatEnabledForMetric", "local", true, start, System.nanoTime() - start );
					}
				}
			}
		}
	}

	private boolean isStatEnabledForMetric_rmq( String metric ) {
		logger.info( "isStatEnabledForMetric_rmq(metric='<>')", metric );

		String routingKey = RoutingKey.buildRouitingKey( null );
		// Same unboxing rule as updateMetricConfig_rmq: the reply must be a non-null Boolean.
		return logger.infoExit( "isStatEnabledForMetric_rmq returns '<>'", (boolean) invoker.synchronousInvoke( new Object[]{ metric }, "isStatEnabledForMetric", routingKey, false ) );
	}

	@Override
	public IStatConfig getStatConfig() {
		logger.trace( "getStatConfig()" );

		// for rabbitmq transport
		if( statService == null ){
			long start = System.nanoTime();
			boolean ie_error = false;
			try{
				return logger.traceExit( "getStatConfig returns '<>'", getStatConfig_rmq() );
			}catch( Throwable ex ){
				ie_error = true;
				throw ex;
			}finally{
				if( statsService != null ){
					if( !ie_error ){
						statsService.addStat( "statService.getStatConfig", "rmq", false, start, System.nanoTime() - start );
					}else{
						statsService.addStat( "statService.getStatConfig", "rmq", true, start, System.nanoTime() - start );
					}
				}
			}
		}
		// for local transport
		else{
			long start = System.nanoTime();
			boolean ie_error = false;
			try{
				return logger.traceExit( "getStatConfig returns '<>'", getStatConfig_local() );
			}catch( Throwable ex ){
				ie_error = true;
				throw ex;
			}finally{
				if( statsService != null ){
					if( !ie_error ){
						statsService.addStat( "statService.getStatConfig", "local", false, start, System.nanoTime() - start );
					}else{
						statsService.addStat( "statService.getStatConfig", "local", true, start, System.nanoTime() - start );
					}
				}
			}
		}
	}

	private IStatConfig getStatConfig_rmq() {
		logger.info( "getStatConfig_rmq()" );

		String routingKey = RoutingKey.buildRouitingKey( null );
		// The operation takes no parameters, so an empty argument array is sent.
		return logger.infoExit( "getStatConfig_rmq returns '<>'", (IStatConfig) invoker.synchronousInvoke( new Object[]{}, "getStatConfig", routingKey, false ) );
	}

	@Override
	public void addStat( String metric, String transport, boolean invocationError, long startNanoTime, long durationNanoTime ) {
		logger.trace( "addStat(metric='<>', transport='<>', invocationError='<>', startNanoTime='<>', durationNanoTime='<>')", metric, transport, invocationError, startNanoTime, durationNanoTime );

		// for rabbitmq transport
		if( statService == null ){
			long start = System.nanoTime();
			boolean ie_error = false;
			try{
				// On this path the statistic goes over RabbitMQ, but the timing of that send is
				// still recorded locally through statsService.
				addStat_rmq( metric, transport, invocationError, startNanoTime, durationNanoTime );
			}catch( Throwable ex ){
				ie_error = true;
				throw ex;
			}finally{
				if( statsService != null ){
					if( !ie_error ){
						statsService.addStat( "statService.addStat", "rmq", false, start, System.nanoTime() - start );
					}else{
						statsService.addStat( "statService.addStat", "rmq", true, start, System.nanoTime() - start );
					}
				}
			}
		}
		// for local transport
		else{
			long start = System.nanoTime();
			boolean ie_error = false;
			try{
				addStat_local( metric, transport, invocationError, startNanoTime, durationNanoTime );
			}catch( Throwable ex ){
				ie_error = true;
				throw ex;
			}finally{
				if( statsService != null ){
					if( !ie_error ){
						statsService.addStat( "statService.addStat", "local", false, start, System.nanoTime() - start );
					}else{
						statsService.addStat( "statService.addStat", "local", true, start, System.nanoTime() - start );
					}
				}
			}
		}

		logger.traceExit( "addStat returns", null );
	}

	/**
	 * Arguments are sent in the order of the addStat signature, with the boolean and long values
	 * boxed into the Object array.
	 */
	private void addStat_rmq( String metric, String transport, boolean invocationError, long startNanoTime, long durationNanoTime ) {
		logger.info( "addStat_rmq(metric='<>', transport='<>', invocationError='<>', startNanoTime='<>', durationNanoTime='<>')", metric, transport, invocationError, startNanoTime, durationNanoTime );

		String routingKey = RoutingKey.buildRouitingKey( null );
		invoker.synchronousInvoke( new Object[]{ metric, transport, invocationError, startNanoTime, durationNanoTime }, "addStat", routingKey, false );

		logger.infoExit( "addStat_rmq returns", null );
	}

	// method to create a sync invoke context
	private ServiceContext createSyncInvokeContext( String operationName ) {
		// Builds a fresh context for each call with the LOCAL protocol, the fixed interface name
		// and the given operation name.
		ServiceContext new_ctx = new ServiceContext();
		new_ctx.setServiceInterfaceName( serviceName );
		new_ctx.setOperationName( operationName );
		new_ctx.setProtocolEnum( ProtocolEnum.LOCAL );
		return new_ctx;
	}

	// non transactional method executed LOCALLY
	private void addMetrics_local( Metrics metrics ) {

		// Through the public method this path is taken only with statService set, so the null
		// check gives a retry message instead of a NullPointerException if it is ever null here.
		try{

			if( statService == null ){
				logger.trace( "service statService not initialized yet." );
				throw new F9RuntimeException( "statService is initializing now, please retry in few seconds." );
			}

			this.statService.addMetrics( metrics );

		}catch( F9RuntimeException f9ex ){
			// For an F9RuntimeException the cause is logged when present, otherwise the exception
			// itself, and the same exception is rethrown unchanged.
			logger.catching( f9ex.getCause() == null ? f9ex : f9ex.getCause() );
			throw logger.throwing( f9ex );
		}catch( Throwable t ){
			// Any other throwable is logged, its cause too if it has one, and it is then wrapped
			// in a new F9RuntimeException, so callers of the local path see a single unchecked
			// exception type.
			logger.catching( t );
			if( t.getCause() != null ){
				logger.catching( t.getCause() );
			}
			throw new F9RuntimeException( logger.throwing( t ) );
		}

	}

	// non transactional method executed LOCALLY
	private Map<String, StatStore> getStats_local( StatLevel level ) {

		try{
			// statService is set during initialize() of the init phase
			if( statService == null ){
				logger.trace( "service statService not initialized yet." );
				throw new F9RuntimeException( "statService is initializing now, please retry in few seconds." );
			}

			// The map is returned exactly as the target produced it, with no wrapping or copy made
			// here.
			return this.statService.getStats( level );

		}catch( F9RuntimeException f9ex ){
			logger.catching( f9ex.getCause() == null ? f9ex : f9ex.getCause() );
			throw logger.throwing( f9ex );
		}catch( Throwable t ){
			logger.catching( t );
			if( t.getCause() != null ){
				logger.catching( t.getCause() );
			}
			throw new F9RuntimeException( logger.throwing( t ) );
		}

	}

	private boolean updateMetricConfig_local( MetricConfig metricConfig ) {
		// The false default is never returned on failure, because both catch blocks throw; it is
		// returned only after a successful delegation.
		boolean result = false;

		try{

			if( statService == null ){
				logger.trace( "service statService not initialized yet." );
				throw new F9RuntimeException( "statService is initializing now, please retry in few seconds." );
			}

			result = this.statService.updateMetricConfig( metricConfig );

		}catch( F9RuntimeException f9ex ){
			logger.catching( f9ex.getCause() == null ? f9ex : f9ex.getCause() );
			throw logger.throwing( f9ex );
		}catch( Throwable t ){
			logger.catching( t );
			if( t.getCause() != null ){
				logger.catching( t.getCause() );
			}
			throw new F9RuntimeException( logger.throwing( t ) );
		}
		return result;
	}

	private boolean isStatEnabledForMetric_local( String metric ) {
		// As in updateMetricConfig_local, the value returned is always the target's answer, since
		// every failure path throws.
		boolean result = false;

		try{

			if( statService == null ){
				logger.trace( "service statService not initialized yet." );
				throw new F9RuntimeException( "statService is initializing now, please retry in few seconds." );
			}

			result = this.statService.isStatEnabledForMetric( metric );

		}catch( F9RuntimeException f9ex ){
			logger.catching( f9ex.getCause() == null ? f9ex : f9ex.getCause() );
			throw logger.throwing( f9ex );
		}catch( Throwable t ){
			logger.catching( t );
			if( t.getCause() != null ){
				logger.catching( t.getCause() );
			}
			throw new F9RuntimeException( logger.throwing( t ) );
		}
		return result;
	}

	private IStatConfig getStatConfig_local() {
		try{

			if( statService == null ){
				logger.trace( "service statService not initialized yet." );
				throw new F9RuntimeException( "statService is initializing now, please retry in few seconds." );
			}

			// Returns the target's config as is; errors follow the same logging and wrapping rules
			// as the other local methods.
			return this.statService.getStatConfig();

		}catch( F9RuntimeException f9ex ){
			logger.catching( f9ex.getCause() == null ? f9ex : f9ex.getCause() );
			throw logger.throwing( f9ex );
		}catch( Throwable t ){
			logger.catching( t );
			if( t.getCause() != null ){
				logger.catching( t.getCause() );
			}
			throw new F9RuntimeException( logger.throwing( t ) );
		}

	}

	private void addStat_local( String metric, String transport, boolean invocationError, long startNanoTime, long durationNanoTime ) {
		try{

			if( statService == null ){
				logger.trace( "service statService not initialized yet." );
				throw new F9RuntimeException( "statService is initializing now, please retry in few seconds." );
			}

			// Forwards the caller's timing values untouched. The public addStat then reports this
			// call's own duration to statsService as a separate statistic.
			this.statService.addStat( metric, transport, invocationError, startNanoTime, durationNanoTime );

		}catch( F9RuntimeException f9ex ){
			logger.catching( f9ex.getCause() == null ? f9ex : f9ex.getCause() );
			throw logger.throwing( f9ex );
		}catch( Throwable t ){
			logger.catching( t );
			if( t.getCause() != null ){
				logger.catching( t.getCause() );
			}
			throw new F9RuntimeException( logger.throwing( t ) );
		}

	}

}
