/*
 * Implements the management service interface as a client that sends each call either to an
 * in-process delegate or over RabbitMQ, and times every call. initialize fills the two shared
 * fields from the Spring context: the local delegate `mgmtService` and the RabbitMQ `invoker`.
 * Either it or the setters must supply at least one of them before any service method runs, and it
 * throws if neither is found. Each service method checks the delegate. If it is set, the method
 * calls the matching `_local` helper, which calls the delegate and turns failures into
 * `F9RuntimeException`. If it is null, the method calls the matching `_rmq` helper, which packs
 * the arguments positionally into an `Object` array and passes them with the operation name to
 * `synchronousInvoke`. Around either branch the method measures elapsed nanoseconds and, when a
 * stat service was injected, records them under `mgmtService.<operation>` with channel `rmq` or
 * `local` and an error flag.
 */
package com.syratec.svc.mgmt.client;

import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.data.DataStoreData;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.stat.MetricConfig;
import com.syratec.core.stat.StatLite;
import com.syratec.core.stat.interfaces.IStatService;
import com.syratec.core.throttle.ThrottleConfigInfo;
import com.syratec.core.throttle.ThrottleServiceInfo;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.context.ServiceContext;
import com.syratec.svc.base.interfaces.IBeanInitProcessor;
import com.syratec.svc.base.protocol.ProtocolEnum;
import com.syratec.svc.base.rabbitmq.RabbitMQServiceInvoker;
import com.syratec.svc.base.rabbitmq.RoutingKey;
import com.syratec.svc.mgmt.data.UserLite;
import com.syratec.svc.mgmt.interfaces.IMgmtService;
import com.syratec.svc.sat.data.Farm;
import com.syratec.svc.sat.data.FarmDomains;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

/**
 * Both implemented interfaces meet here: `IBeanInitProcessor`'s `initialize` wires the two
 * backends, and the `IMgmtService` methods use them. The backend is chosen on each call from the
 * current value of `mgmtService`. Changing that field at runtime therefore redirects later calls
 * without running `initialize` again.
 */
public class MgmtServiceClient implements IMgmtService, IBeanInitProcessor {

	/**
	 * Built from the class name behind the `freedom.initprocessor.` prefix rather than the bare
	 * class name. It is static, so all instances of this client write to one logger.
	 */
	private final static ILogger logger = Log4jLogger.build("freedom.initprocessor." + MgmtServiceClient.class.getName());
	private static  String serviceName = "com.syratec.svc.mgmt.interfaces.IMgmtService";
	@Resource(name = "statServiceImpl")
	private IStatService statsService;

	/** local enpoint. */
	private IMgmtService mgmtService;
	/** rmq Invoker. */
	private RabbitMQServiceInvoker invoker;
	/**
	 * @return the mgmtService
	 */
	public IMgmtService getMgmtService() {
		logger.trace("getMgmtService()");
		// `traceExit` returns the value it is given, which is how the field reaches the caller
		// while the exit is traced. Every return in this class depends on this.
		return logger.traceExit("getMgmtService returns '<>'", this.mgmtService);
	}

	/**
	 * @param mgmtService the mgmtService to set
	 */
	public void setMgmtService(IMgmtService mgmtService) {
		logger.trace("setMgmtService(mgmtService='<>')", mgmtService);
		// A non-null delegate set here sends every later service call down the local path. If set
		// before `initialize`, it also makes `initialize` skip both bean lookups for the delegate.
		// Setting null sends later calls to the RabbitMQ path, which then needs a non-null
		// invoker.
		this.mgmtService = mgmtService;
		logger.traceExit("setMgmtService returns", null);
	}

	/**
	 * @return the invoker
	 */
	public RabbitMQServiceInvoker getInvoker() {
		logger.trace("getInvoker()");
		return logger.traceExit("getInvoker returns '<>'", this.invoker);
	}

	/**
	 * @param invoker the invoker to set
	 */
	public void setInvoker(RabbitMQServiceInvoker invoker) {
		logger.trace("setInvoker(invoker='<>')", invoker);
		// Unlike the delegate, an invoker set here is replaced in `initialize` whenever the
		// context holds `mgmtServiceRabbitMQServiceInvoker`, because that lookup has no null
		// guard.
		this.invoker = invoker;
		logger.traceExit("setInvoker returns", null);
	}

	/* (non-Javadoc)
	 * @see com.syratec.svc.base.interfaces.IBeanInitProcessor#initialize()
	 */
	@Override
	public void initialize() {
		logger.trace("initialize()");
	
		// The proxy bean is tried first. It is looked up only while no delegate has been set, so a
		// delegate given through the setter takes precedence over both context beans.
		if (this.mgmtService == null && SpringApplicationContext.containsBean("mgmtServiceProxy"))
			this.mgmtService = (IMgmtService) SpringApplicationContext.getBean("mgmtServiceProxy");
	
		// Reached only when the proxy bean is absent and no delegate was set before. Example: a
		// context holding only `mgmtServiceImpl` ends with that bean as the delegate, so every
		// call runs locally.
		if (this.mgmtService == null && SpringApplicationContext.containsBean("mgmtServiceImpl"))
			this.mgmtService = (IMgmtService) SpringApplicationContext.getBean("mgmtServiceImpl");
	
		// The invoker is fetched even when a delegate was found. In that case it is held but no
		// service method uses it, because dispatch tests only the delegate.
		if(SpringApplicationContext.containsBean("mgmtServiceRabbitMQServiceInvoker"))
			this.invoker = (RabbitMQServiceInvoker) SpringApplicationContext.getBean("mgmtServiceRabbitMQServiceInvoker");
	
		// Fails only when both backends are missing; one is enough. Each call uses the delegate if
		// present, otherwise the invoker.
		if (this.invoker == null && mgmtService == null)
			throw new F9RuntimeException("Configuraiton Exception. Needs one implementation for Client invocation.");
		
		// Reached only when at least one backend is available. The exit is traced without a value
		// because the method returns nothing.
		logger.traceExit("initialize returns", null);
	}

	/**
	 * Forwards the `orgIds` collection and returns the `Map<String, String>` that the active
	 * backend produces. Timings are recorded under the key `mgmtService.getOrgsLogLevel`, tagged
	 * `rmq` or `local`. This method is the template for all the service methods below, which
	 * differ only in parameters, result type, operation name and statistic key.
	 */
	@Override
	public Map<String, String> getOrgsLogLevel(Collection<String> orgIds) {
		// The entry trace is written before the branch, so it appears for both paths and also when
		// the call later fails.
		logger.trace("getOrgsLogLevel(orgIds='<>')", orgIds);
		// Dispatch rests on the delegate alone: null means remote, anything else means local. The
		// invoker is not checked here. If it is also null, the `_rmq` helper throws a
		// `NullPointerException`, which is rethrown and counted as an `rmq` error.
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			// `start` is a `System.nanoTime` reading, meaningful only when subtracted from another
			// reading. Its raw value is passed to `addStat` along with the difference. Example:
			// start 5_000_000 and finish 5_400_000 give an elapsed value of 400_000 ns, i.e. 0.4
			// ms.
			boolean ie_error = false;
			// The return sits inside `try`, so the `finally` block still runs after the result has
			// been computed and traced, and records a success.
			try {
				// The remote result passes through `traceExit` on its way out. A failure while
				// logging would also land in the catch below and be counted as an error.
				return logger.traceExit("getOrgsLogLevel returns '<>'", getOrgsLogLevel_rmq(orgIds));
			} catch(Throwable ex) {
				// The flag is the only way `finally` learns of a failure, since `finally` runs
				// both on normal return and when an exception is thrown.
				ie_error = true;
				// Rethrowing `Throwable` compiles without a `throws` clause because Java's precise
				// rethrow sees that only unchecked exceptions and errors can leave the `try`
				// block. The caller receives the same exception object.
				throw ex;
			} finally {
				// Both outcomes are recorded and differ only in the third argument: false on
				// success, true on failure. With no stat service, neither branch runs. The end
				// time is read inside each `addStat` call, so the elapsed value includes the work
				// done inside `try`, plus the catch handler on failure.
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getOrgsLogLevel", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getOrgsLogLevel", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			// The local branch keeps its own `start` and error flag. The two branches never run in
			// the same call, so their variables never mix.
			boolean ie_error = false;
			try {
				// Local failures arrive here already turned into `F9RuntimeException` by the
				// `_local` helper. So on this path the caller sees that type, not the delegate's
				// own exception type.
				return logger.traceExit("getOrgsLogLevel returns '<>'", getOrgsLogLevel_local(orgIds));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				// Same recording as the remote branch but tagged `local`, so remote and local
				// timings of one operation stay apart under the same key.
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getOrgsLogLevel", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getOrgsLogLevel", "local", true, start, System.nanoTime() - start);
			}
		}

	}

	/**
	 * Remote form of `getOrgsLogLevel`. The argument array and the operation name are all that
	 * identify the call, so renaming the interface method or reordering its parameters does not
	 * change what is sent here.
	 */
	private Map<String, String> getOrgsLogLevel_rmq(Collection<String> orgIds){
		// Logged at info, not trace. Remote calls therefore show up at a less verbose log level
		// than local ones, whose helpers log only on failure.
		logger.info("getOrgsLogLevel_rmq(orgIds='<>')", orgIds);
		// The arguments are positional: index 0 holds `orgIds`, the only parameter. The collection
		// object is placed in the array as is.
		Object[] array = new Object[1];
		array[0] = orgIds;
		
		// Every remote helper in this class builds its key from null. Each operation therefore
		// gets its routing key the same way, and the call is told apart by the operation name and
		// arguments.
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// The result is cast without checking the map's type parameters. A non-`Map` reply fails
		// here with `ClassCastException`; wrong key or value types surface only when the caller
		// reads entries. A null reply passes the cast. The fourth argument is false here as in
		// every other remote call.
		return logger.infoExit("getOrgsLogLevel_rmq returns '<>'", (Map<String, String>) invoker.synchronousInvoke(array, 
				"getOrgsLogLevel", 
				routingKey,
				false));
	}

	/**
	 * Takes no arguments and returns the `Collection<Farm>` produced by the backend. Timings go
	 * under `mgmtService.getFarms`.
	 */
	@Override
	public Collection<Farm> getFarms() {
		logger.trace("getFarms()");
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				// A `ClassCastException` from the cast in `getFarms_rmq` leaves through this
				// `try`, so a reply of the wrong type is counted as a failed `rmq` call.
				return logger.traceExit("getFarms returns '<>'", getFarms_rmq());
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getFarms", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getFarms", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getFarms returns '<>'", getFarms_local());
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getFarms", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getFarms", "local", true, start, System.nanoTime() - start);
			}
		}

	}

	/**
	 * Remote form of `getFarms`; it sends operation name `getFarms` with no arguments.
	 */
	private Collection<Farm> getFarms_rmq(){
		logger.info("getFarms_rmq()");
		// A zero-length array, not null, is passed for an operation with no parameters. The other
		// parameterless helpers do the same.
		Object[] array = new Object[0];
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// Casting to the raw `Collection` interface is the only check; the elements are not
		// verified to be `Farm`.
		return logger.infoExit("getFarms_rmq returns '<>'", (Collection<Farm>) invoker.synchronousInvoke(array, 
				"getFarms", 
				routingKey,
				false));
	}

	/**
	 * Void operation. Nothing is returned, so the `try` blocks only call the helper. The exit
	 * trace after the if/else is written only when neither path threw.
	 */
	@Override
	public void resetUsersLogLevel(Collection<String> userIds) {
		logger.trace("resetUsersLogLevel(userIds='<>')", userIds);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			 // No result is traced here; the statistic in `finally` is the only record of a
			 // successful remote call besides the helper's info lines.
			 resetUsersLogLevel_rmq(userIds);
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.resetUsersLogLevel", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.resetUsersLogLevel", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			 resetUsersLogLevel_local(userIds);
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.resetUsersLogLevel", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.resetUsersLogLevel", "local", true, start, System.nanoTime() - start);
			}
		}
		// Reached only on success on either path. A failure skips this line because the exception
		// has already left the method.
		logger.traceExit("resetUsersLogLevel returns", null);

	}

	/**
	 * Remote form of `resetUsersLogLevel`. It sends `userIds` as the single positional argument
	 * under the operation `resetUsersLogLevel`.
	 */
	private void resetUsersLogLevel_rmq(Collection<String> userIds){
		logger.info("resetUsersLogLevel_rmq(userIds='<>')", userIds);
		Object[] array = new Object[1];
		array[0] = userIds;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// Whatever `synchronousInvoke` returns is ignored. Only a thrown exception marks the call
		// as failed in the statistics and reaches the caller.
		invoker.synchronousInvoke(array, 
				"resetUsersLogLevel", 
				routingKey,
				false);
		logger.infoExit("resetUsersLogLevel_rmq returns", null);
	}

	/**
	 * Forwards `farmId` and returns a `List<UserLite>`; timings go under
	 * `mgmtService.getAllDomainUsers`. A null `farmId` is passed on unchanged to either backend,
	 * because this client does no validation.
	 */
	@Override
	public List<UserLite> getAllDomainUsers(String farmId) {
		logger.trace("getAllDomainUsers(farmId='<>')", farmId);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getAllDomainUsers returns '<>'", getAllDomainUsers_rmq(farmId));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getAllDomainUsers", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getAllDomainUsers", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getAllDomainUsers returns '<>'", getAllDomainUsers_local(farmId));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getAllDomainUsers", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getAllDomainUsers", "local", true, start, System.nanoTime() - start);
			}
		}

	}

	private List<UserLite> getAllDomainUsers_rmq(String farmId){
		logger.info("getAllDomainUsers_rmq(farmId='<>')", farmId);
		// A one-slot array holding `farmId` at index 0.
		Object[] array = new Object[1];
		array[0] = farmId;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// Unchecked cast to `List`. A non-`List` reply fails here and counts as an `rmq` error,
		// because the exception leaves through the public method's catch.
		return logger.infoExit("getAllDomainUsers_rmq returns '<>'", (List<UserLite>) invoker.synchronousInvoke(array, 
				"getAllDomainUsers", 
				routingKey,
				false));
	}

	/**
	 * Parameterless void operation with timings under `mgmtService.resetGlobalLogLevel`. Success
	 * is traced once after the branch.
	 */
	@Override
	public void resetGlobalLogLevel() {
		logger.trace("resetGlobalLogLevel()");
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			 resetGlobalLogLevel_rmq();
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.resetGlobalLogLevel", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.resetGlobalLogLevel", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			 resetGlobalLogLevel_local();
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.resetGlobalLogLevel", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.resetGlobalLogLevel", "local", true, start, System.nanoTime() - start);
			}
		}
		logger.traceExit("resetGlobalLogLevel returns", null);

	}

	private void resetGlobalLogLevel_rmq(){
		logger.info("resetGlobalLogLevel_rmq()");
		// Zero-length argument array, matching the parameterless interface method.
		Object[] array = new Object[0];
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// The reply is discarded as with the other void operations; only an exception signals
		// failure.
		invoker.synchronousInvoke(array, 
				"resetGlobalLogLevel", 
				routingKey,
				false);
		logger.infoExit("resetGlobalLogLevel_rmq returns", null);
	}

	/**
	 * Takes `orgId` then `farmId` and returns a `Set<String>`. The order of the two strings
	 * matters, because both the delegate call and the remote array keep it.
	 */
	@Override
	public Set<String> getLoggedInUsers(String orgId, String farmId) {
		logger.trace("getLoggedInUsers(orgId='<>', farmId='<>')", orgId, farmId);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getLoggedInUsers returns '<>'", getLoggedInUsers_rmq(orgId, farmId));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getLoggedInUsers", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getLoggedInUsers", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getLoggedInUsers returns '<>'", getLoggedInUsers_local(orgId, farmId));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getLoggedInUsers", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getLoggedInUsers", "local", true, start, System.nanoTime() - start);
			}
		}

	}

	private Set<String> getLoggedInUsers_rmq(String orgId, String farmId){
		logger.info("getLoggedInUsers_rmq(orgId='<>', farmId='<>')", orgId, farmId);
		// Index 0 is `orgId` and index 1 is `farmId`. Swapping them would still compile, since
		// both are strings, but each value would land in the other's slot.
		Object[] array = new Object[2];
		array[0] = orgId;
		array[1] = farmId;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// Unchecked cast to `Set`: membership of the strings is not checked, only that the reply
		// implements `Set` or is null.
		return logger.infoExit("getLoggedInUsers_rmq returns '<>'", (Set<String>) invoker.synchronousInvoke(array, 
				"getLoggedInUsers", 
				routingKey,
				false));
	}

	/**
	 * Passes three strings in the order `dataStoreName`, `key`, `farmId` and returns a `String`.
	 * Timings go under `mgmtService.getDataByLongKey`, apart from the `getData` overloads.
	 */
	@Override
	public String getDataByLongKey(String dataStoreName, String key, String farmId) {
		logger.trace("getDataByLongKey(dataStoreName='<>', key='<>', farmId='<>')", dataStoreName, key, farmId);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getDataByLongKey returns '<>'", getDataByLongKey_rmq(dataStoreName, key, farmId));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getDataByLongKey", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getDataByLongKey", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getDataByLongKey returns '<>'", getDataByLongKey_local(dataStoreName, key, farmId));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getDataByLongKey", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getDataByLongKey", "local", true, start, System.nanoTime() - start);
			}
		}

	}

	private String getDataByLongKey_rmq(String dataStoreName, String key, String farmId){
		logger.info("getDataByLongKey_rmq(dataStoreName='<>', key='<>', farmId='<>')", dataStoreName, key, farmId);
		// Three slots: 0 `dataStoreName`, 1 `key`, 2 `farmId`. This is the same shape as the
		// three-argument `getData`; only the operation name sent differs.
		Object[] array = new Object[3];
		array[0] = dataStoreName;
		array[1] = key;
		array[2] = farmId;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// The `String` cast is a full runtime check: any reply that is neither a `String` nor null
		// throws `ClassCastException` here.
		return logger.infoExit("getDataByLongKey_rmq returns '<>'", (String) invoker.synchronousInvoke(array, 
				"getDataByLongKey", 
				routingKey,
				false));
	}

	/**
	 * Void delete by `key`, with timings under `mgmtService.deleteThrottleConfigInfo`. Whether
	 * deleting an absent key fails is decided by the backend; this client adds no check.
	 */
	@Override
	public void deleteThrottleConfigInfo(String key) {
		logger.trace("deleteThrottleConfigInfo(key='<>')", key);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			 deleteThrottleConfigInfo_rmq(key);
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.deleteThrottleConfigInfo", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.deleteThrottleConfigInfo", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			 deleteThrottleConfigInfo_local(key);
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.deleteThrottleConfigInfo", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.deleteThrottleConfigInfo", "local", true, start, System.nanoTime() - start);
			}
		}
		logger.traceExit("deleteThrottleConfigInfo returns", null);

	}

	private void deleteThrottleConfigInfo_rmq(String key){
		logger.info("deleteThrottleConfigInfo_rmq(key='<>')", key);
		Object[] array = new Object[1];
		// `key` at index 0, the only argument.
		array[0] = key;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// The operation name `deleteThrottleConfigInfo` is sent as a literal string. It is not
		// derived from the method, so it must be kept in step with the interface by hand.
		invoker.synchronousInvoke(array, 
				"deleteThrottleConfigInfo", 
				routingKey,
				false);
		logger.infoExit("deleteThrottleConfigInfo_rmq returns", null);
	}

	/**
	 * Parameterless read returning a `Collection<ThrottleConfigInfo>`; timings go under
	 * `mgmtService.getThrottleConfigurations`.
	 */
	@Override
	public Collection<ThrottleConfigInfo> getThrottleConfigurations() {
		logger.trace("getThrottleConfigurations()");
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getThrottleConfigurations returns '<>'", getThrottleConfigurations_rmq());
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getThrottleConfigurations", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getThrottleConfigurations", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getThrottleConfigurations returns '<>'", getThrottleConfigurations_local());
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getThrottleConfigurations", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getThrottleConfigurations", "local", true, start, System.nanoTime() - start);
			}
		}

	}

	private Collection<ThrottleConfigInfo> getThrottleConfigurations_rmq(){
		logger.info("getThrottleConfigurations_rmq()");
		// Empty argument array for the parameterless operation.
		Object[] array = new Object[0];
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// Raw `Collection` cast; the element type is not verified until the caller reads items.
		return logger.infoExit("getThrottleConfigurations_rmq returns '<>'", (Collection<ThrottleConfigInfo>) invoker.synchronousInvoke(array, 
				"getThrottleConfigurations", 
				routingKey,
				false));
	}

	/**
	 * Forwards `configKey` and `farmId` in that order, with no result; the statistic key is
	 * `mgmtService.deleteMetric`.
	 */
	@Override
	public void deleteMetric(String configKey, String farmId) {
		logger.trace("deleteMetric(configKey='<>', farmId='<>')", configKey, farmId);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			 deleteMetric_rmq(configKey, farmId);
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.deleteMetric", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.deleteMetric", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			 deleteMetric_local(configKey, farmId);
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.deleteMetric", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.deleteMetric", "local", true, start, System.nanoTime() - start);
			}
		}
		logger.traceExit("deleteMetric returns", null);

	}

	private void deleteMetric_rmq(String configKey, String farmId){
		logger.info("deleteMetric_rmq(configKey='<>', farmId='<>')", configKey, farmId);
		// 0 `configKey`, 1 `farmId`. This is the same layout `getMetric` uses, so the two calls
		// differ in what is sent only by operation name.
		Object[] array = new Object[2];
		array[0] = configKey;
		array[1] = farmId;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// The reply is ignored; success is reported by the absence of an exception.
		invoker.synchronousInvoke(array, 
				"deleteMetric", 
				routingKey,
				false);
		logger.infoExit("deleteMetric_rmq returns", null);
	}

	/**
	 * Sends a `ThrottleConfigInfo` and returns the one the backend gives back. On the remote path
	 * that is whatever `synchronousInvoke` returns, cast to `ThrottleConfigInfo`. Timings go under
	 * `mgmtService.addThrottleConfigInfo`.
	 */
	@Override
	public ThrottleConfigInfo addThrottleConfigInfo(ThrottleConfigInfo throttleConfigInfo) {
		logger.trace("addThrottleConfigInfo(throttleConfigInfo='<>')", throttleConfigInfo);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("addThrottleConfigInfo returns '<>'", addThrottleConfigInfo_rmq(throttleConfigInfo));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.addThrottleConfigInfo", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.addThrottleConfigInfo", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("addThrottleConfigInfo returns '<>'", addThrottleConfigInfo_local(throttleConfigInfo));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.addThrottleConfigInfo", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.addThrottleConfigInfo", "local", true, start, System.nanoTime() - start);
			}
		}

	}

	private ThrottleConfigInfo addThrottleConfigInfo_rmq(ThrottleConfigInfo throttleConfigInfo){
		logger.info("addThrottleConfigInfo_rmq(throttleConfigInfo='<>')", throttleConfigInfo);
		Object[] array = new Object[1];
		// The configuration object itself is placed at index 0.
		array[0] = throttleConfigInfo;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// A plain class cast: a reply of another type throws here and is recorded as an `rmq`
		// error.
		return logger.infoExit("addThrottleConfigInfo_rmq returns '<>'", (ThrottleConfigInfo) invoker.synchronousInvoke(array, 
				"addThrottleConfigInfo", 
				routingKey,
				false));
	}

	/**
	 * The level string is passed on without validation, so a null or unrecognised value is left to
	 * the backend. Timings go under `mgmtService.setGlobalLogLevel`.
	 */
	@Override
	public void setGlobalLogLevel(String level) {
		logger.trace("setGlobalLogLevel(level='<>')", level);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			 setGlobalLogLevel_rmq(level);
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.setGlobalLogLevel", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.setGlobalLogLevel", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			 setGlobalLogLevel_local(level);
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.setGlobalLogLevel", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.setGlobalLogLevel", "local", true, start, System.nanoTime() - start);
			}
		}
		logger.traceExit("setGlobalLogLevel returns", null);

	}

	private void setGlobalLogLevel_rmq(String level){
		logger.info("setGlobalLogLevel_rmq(level='<>')", level);
		// `level` at index 0, the only argument.
		Object[] array = new Object[1];
		array[0] = level;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		invoker.synchronousInvoke(array, 
				"setGlobalLogLevel", 
				routingKey,
				false);
		logger.infoExit("setGlobalLogLevel_rmq returns", null);
	}

	/**
	 * Has the same shape as `getOrgsLogLevel`, with user ids instead of organisation ids: a
	 * collection of ids in, a `Map<String, String>` out. Timings go under
	 * `mgmtService.getUsersLogLevel`.
	 */
	@Override
	public Map<String, String> getUsersLogLevel(Collection<String> userIds) {
		logger.trace("getUsersLogLevel(userIds='<>')", userIds);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getUsersLogLevel returns '<>'", getUsersLogLevel_rmq(userIds));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getUsersLogLevel", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getUsersLogLevel", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getUsersLogLevel returns '<>'", getUsersLogLevel_local(userIds));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getUsersLogLevel", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getUsersLogLevel", "local", true, start, System.nanoTime() - start);
			}
		}

	}

	private Map<String, String> getUsersLogLevel_rmq(Collection<String> userIds){
		logger.info("getUsersLogLevel_rmq(userIds='<>')", userIds);
		Object[] array = new Object[1];
		// The `userIds` collection sits at index 0.
		array[0] = userIds;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// Unchecked map cast, as in `getOrgsLogLevel_rmq`; entry types are not checked here.
		return logger.infoExit("getUsersLogLevel_rmq returns '<>'", (Map<String, String>) invoker.synchronousInvoke(array, 
				"getUsersLogLevel", 
				routingKey,
				false));
	}

	/**
	 * Parameterless read returning a `Collection<ThrottleServiceInfo>`, with timings under
	 * `mgmtService.getThrottledServices`.
	 */
	@Override
	public Collection<ThrottleServiceInfo> getThrottledServices() {
		logger.trace("getThrottledServices()");
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getThrottledServices returns '<>'", getThrottledServices_rmq());
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getThrottledServices", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getThrottledServices", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getThrottledServices returns '<>'", getThrottledServices_local());
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getThrottledServices", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getThrottledServices", "local", true, start, System.nanoTime() - start);
			}
		}

	}

	private Collection<ThrottleServiceInfo> getThrottledServices_rmq(){
		logger.info("getThrottledServices_rmq()");
		// Zero-length array; the operation name alone selects the remote method.
		Object[] array = new Object[0];
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// Raw `Collection` cast with no element check.
		return logger.infoExit("getThrottledServices_rmq returns '<>'", (Collection<ThrottleServiceInfo>) invoker.synchronousInvoke(array, 
				"getThrottledServices", 
				routingKey,
				false));
	}

	/**
	 * Four-argument overload. Its statistics share the key `mgmtService.getData` with the
	 * three-argument overload, so timings of both are recorded together and cannot be told apart
	 * by key.
	 */
	@Override
	public String getData(String dataStoreName, String key, String key2, String farmId) {
		logger.trace("getData(dataStoreName='<>', key='<>', key2='<>', farmId='<>')", dataStoreName, key, key2, farmId);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getData returns '<>'", getData_rmq(dataStoreName, key, key2, farmId));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getData", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getData", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getData returns '<>'", getData_local(dataStoreName, key, key2, farmId));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getData", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getData", "local", true, start, System.nanoTime() - start);
			}
		}

	}

	private String getData_rmq(String dataStoreName, String key, String key2, String farmId){
		logger.info("getData_rmq(dataStoreName='<>', key='<>', key2='<>', farmId='<>')", dataStoreName, key, key2, farmId);
		// Four slots: `dataStoreName`, `key`, `key2`, `farmId`. Both `getData` overloads send the
		// operation name `getData`, so the array length (four here, three in the other) is what
		// differs between them.
		Object[] array = new Object[4];
		array[0] = dataStoreName;
		array[1] = key;
		array[2] = key2;
		array[3] = farmId;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// The `String` cast checks the reply's type at runtime; a null reply is returned as null.
		return logger.infoExit("getData_rmq returns '<>'", (String) invoker.synchronousInvoke(array, 
				"getData", 
				routingKey,
				false));
	}

	/**
	 * Forwards `configKey` and `farmId` and returns a `MetricConfig`; timings go under
	 * `mgmtService.getMetric`.
	 */
	@Override
	public MetricConfig getMetric(String configKey, String farmId) {
		logger.trace("getMetric(configKey='<>', farmId='<>')", configKey, farmId);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getMetric returns '<>'", getMetric_rmq(configKey, farmId));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getMetric", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getMetric", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getMetric returns '<>'", getMetric_local(configKey, farmId));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getMetric", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getMetric", "local", true, start, System.nanoTime() - start);
			}
		}

	}

	private MetricConfig getMetric_rmq(String configKey, String farmId){
		logger.info("getMetric_rmq(configKey='<>', farmId='<>')", configKey, farmId);
		// 0 `configKey`, 1 `farmId`, the same order as the parameters.
		Object[] array = new Object[2];
		array[0] = configKey;
		array[1] = farmId;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// A non-`MetricConfig` reply throws `ClassCastException` here, inside the timed block.
		return logger.infoExit("getMetric_rmq returns '<>'", (MetricConfig) invoker.synchronousInvoke(array, 
				"getMetric", 
				routingKey,
				false));
	}

	/**
	 * Sends `key` together with the new `ThrottleConfigInfo` and returns the backend's result.
	 * Timings go under `mgmtService.updateThrottleConfigInfo`.
	 */
	@Override
	public ThrottleConfigInfo updateThrottleConfigInfo(String key, ThrottleConfigInfo throttleConfigInfo) {
		logger.trace("updateThrottleConfigInfo(key='<>', throttleConfigInfo='<>')", key, throttleConfigInfo);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("updateThrottleConfigInfo returns '<>'", updateThrottleConfigInfo_rmq(key, throttleConfigInfo));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.updateThrottleConfigInfo", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.updateThrottleConfigInfo", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("updateThrottleConfigInfo returns '<>'", updateThrottleConfigInfo_local(key, throttleConfigInfo));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.updateThrottleConfigInfo", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.updateThrottleConfigInfo", "local", true, start, System.nanoTime() - start);
			}
		}

	}

	private ThrottleConfigInfo updateThrottleConfigInfo_rmq(String key, ThrottleConfigInfo throttleConfigInfo){
		logger.info("updateThrottleConfigInfo_rmq(key='<>', throttleConfigInfo='<>')", key, throttleConfigInfo);
		// Mixed types in one `Object` array: a `String` at 0 and a `ThrottleConfigInfo` at 1.
		Object[] array = new Object[2];
		array[0] = key;
		array[1] = throttleConfigInfo;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// Cast to `ThrottleConfigInfo` as in the add operation.
		return logger.infoExit("updateThrottleConfigInfo_rmq returns '<>'", (ThrottleConfigInfo) invoker.synchronousInvoke(array, 
				"updateThrottleConfigInfo", 
				routingKey,
				false));
	}

	/**
	 * Three arguments with a `MetricConfig` between two strings, and no result. Timings go under
	 * `mgmtService.setMetric`.
	 */
	@Override
	public void setMetric(String configKey, MetricConfig metricConfig, String farmId) {
		logger.trace("setMetric(configKey='<>', metricConfig='<>', farmId='<>')", configKey, metricConfig, farmId);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			 setMetric_rmq(configKey, metricConfig, farmId);
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.setMetric", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.setMetric", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			 setMetric_local(configKey, metricConfig, farmId);
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.setMetric", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.setMetric", "local", true, start, System.nanoTime() - start);
			}
		}
		logger.traceExit("setMetric returns", null);

	}

	private void setMetric_rmq(String configKey, MetricConfig metricConfig, String farmId){
		logger.info("setMetric_rmq(configKey='<>', metricConfig='<>', farmId='<>')", configKey, metricConfig, farmId);
		// 0 `configKey`, 1 `metricConfig`, 2 `farmId`, mirroring the parameter order.
		Object[] array = new Object[3];
		array[0] = configKey;
		array[1] = metricConfig;
		array[2] = farmId;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// The reply is discarded as for the other void operations.
		invoker.synchronousInvoke(array, 
				"setMetric", 
				routingKey,
				false);
		logger.infoExit("setMetric_rmq returns", null);
	}

	/**
	 * Returns a `List<StatLite>` for `farmId`. When a stat service is present, this call also
	 * records its own timing under `mgmtService.getStats` after the list has been produced. So
	 * each read adds one entry that the list it returns does not contain.
	 */
	@Override
	public List<StatLite> getStats(String farmId) {
		logger.trace("getStats(farmId='<>')", farmId);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getStats returns '<>'", getStats_rmq(farmId));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getStats", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getStats", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getStats returns '<>'", getStats_local(farmId));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getStats", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getStats", "local", true, start, System.nanoTime() - start);
			}
		}

	}

	private List<StatLite> getStats_rmq(String farmId){
		logger.info("getStats_rmq(farmId='<>')", farmId);
		// `farmId` at index 0.
		Object[] array = new Object[1];
		array[0] = farmId;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// Unchecked `List` cast; the element type is not verified.
		return logger.infoExit("getStats_rmq returns '<>'", (List<StatLite>) invoker.synchronousInvoke(array, 
				"getStats", 
				routingKey,
				false));
	}

	/**
	 * Passes the whole map of levels in one call, with no result; timings go under
	 * `mgmtService.setUsersLogLevel`.
	 */
	@Override
	public void setUsersLogLevel(Map<String, String> logLevels) {
		logger.trace("setUsersLogLevel(logLevels='<>')", logLevels);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			 setUsersLogLevel_rmq(logLevels);
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.setUsersLogLevel", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.setUsersLogLevel", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			 setUsersLogLevel_local(logLevels);
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.setUsersLogLevel", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.setUsersLogLevel", "local", true, start, System.nanoTime() - start);
			}
		}
		logger.traceExit("setUsersLogLevel returns", null);

	}

	private void setUsersLogLevel_rmq(Map<String, String> logLevels){
		logger.info("setUsersLogLevel_rmq(logLevels='<>')", logLevels);
		Object[] array = new Object[1];
		// The map object is the single positional argument.
		array[0] = logLevels;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// No reply is used; only an exception reports failure.
		invoker.synchronousInvoke(array, 
				"setUsersLogLevel", 
				routingKey,
				false);
		logger.infoExit("setUsersLogLevel_rmq returns", null);
	}

	/**
	 * Three-argument overload of `getData`. It follows the same path as the four-argument one and
	 * records under the same statistic key.
	 */
	@Override
	public String getData(String dataStoreName, String key, String farmId) {
		logger.trace("getData(dataStoreName='<>', key='<>', farmId='<>')", dataStoreName, key, farmId);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getData returns '<>'", getData_rmq(dataStoreName, key, farmId));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getData", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getData", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getData returns '<>'", getData_local(dataStoreName, key, farmId));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getData", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getData", "local", true, start, System.nanoTime() - start);
			}
		}

	}

	private String getData_rmq(String dataStoreName, String key, String farmId){
		logger.info("getData_rmq(dataStoreName='<>', key='<>', farmId='<>')", dataStoreName, key, farmId);
		// Three slots: `dataStoreName`, `key`, `farmId`. The other overload adds `key2` in slot 2
		// and moves `farmId` to slot 3.
		Object[] array = new Object[3];
		array[0] = dataStoreName;
		array[1] = key;
		array[2] = farmId;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// Same `String` cast and null pass-through as the four-argument remote call.
		return logger.infoExit("getData_rmq returns '<>'", (String) invoker.synchronousInvoke(array, 
				"getData", 
				routingKey,
				false));
	}

	/**
	 * Has the same shape as `resetUsersLogLevel`, with organisation ids instead of user ids;
	 * timings go under `mgmtService.resetOrgsLogLevel`.
	 */
	@Override
	public void resetOrgsLogLevel(Collection<String> orgIds) {
		logger.trace("resetOrgsLogLevel(orgIds='<>')", orgIds);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			 resetOrgsLogLevel_rmq(orgIds);
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.resetOrgsLogLevel", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.resetOrgsLogLevel", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			 resetOrgsLogLevel_local(orgIds);
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.resetOrgsLogLevel", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.resetOrgsLogLevel", "local", true, start, System.nanoTime() - start);
			}
		}
		logger.traceExit("resetOrgsLogLevel returns", null);

	}

	private void resetOrgsLogLevel_rmq(Collection<String> orgIds){
		logger.info("resetOrgsLogLevel_rmq(orgIds='<>')", orgIds);
		// The `orgIds` collection at index 0.
		Object[] array = new Object[1];
		array[0] = orgIds;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// The reply is ignored.
		invoker.synchronousInvoke(array, 
				"resetOrgsLogLevel", 
				routingKey,
				false);
		logger.infoExit("resetOrgsLogLevel_rmq returns", null);
	}

	/**
	 * Forwards `farmId` and returns a `FarmDomains`; timings go under
	 * `mgmtService.getFarmDomains`.
	 */
	@Override
	public FarmDomains getFarmDomains(String farmId) {
		logger.trace("getFarmDomains(farmId='<>')", farmId);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getFarmDomains returns '<>'", getFarmDomains_rmq(farmId));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getFarmDomains", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getFarmDomains", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getFarmDomains returns '<>'", getFarmDomains_local(farmId));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getFarmDomains", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getFarmDomains", "local", true, start, System.nanoTime() - start);
			}
		}

	}

	private FarmDomains getFarmDomains_rmq(String farmId){
		logger.info("getFarmDomains_rmq(farmId='<>')", farmId);
		// `farmId` at index 0.
		Object[] array = new Object[1];
		array[0] = farmId;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// Plain class cast to `FarmDomains`; a null reply is returned as null.
		return logger.infoExit("getFarmDomains_rmq returns '<>'", (FarmDomains) invoker.synchronousInvoke(array, 
				"getFarmDomains", 
				routingKey,
				false));
	}

	/**
	 * Takes `farmId` then `username` and returns a `List<DataStoreData>`; timings go under
	 * `mgmtService.getAllUserData`.
	 */
	@Override
	public List<DataStoreData> getAllUserData(String farmId, String username) {
		logger.trace("getAllUserData(farmId='<>', username='<>')", farmId, username);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getAllUserData returns '<>'", getAllUserData_rmq(farmId, username));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getAllUserData", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getAllUserData", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getAllUserData returns '<>'", getAllUserData_local(farmId, username));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getAllUserData", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getAllUserData", "local", true, start, System.nanoTime() - start);
			}
		}

	}

	private List<DataStoreData> getAllUserData_rmq(String farmId, String username){
		logger.info("getAllUserData_rmq(farmId='<>', username='<>')", farmId, username);
		// 0 `farmId`, 1 `username`. The farm comes first here, unlike `getLoggedInUsers`, where
		// `orgId` precedes `farmId`.
		Object[] array = new Object[2];
		array[0] = farmId;
		array[1] = username;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// Unchecked `List` cast, as for the other list results.
		return logger.infoExit("getAllUserData_rmq returns '<>'", (List<DataStoreData>) invoker.synchronousInvoke(array, 
				"getAllUserData", 
				routingKey,
				false));
	}

	/**
	 * Parameterless read returning a `String`; timings go under `mgmtService.getGlobalLogLevel`.
	 */
	@Override
	public String getGlobalLogLevel() {
		logger.trace("getGlobalLogLevel()");
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getGlobalLogLevel returns '<>'", getGlobalLogLevel_rmq());
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getGlobalLogLevel", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getGlobalLogLevel", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getGlobalLogLevel returns '<>'", getGlobalLogLevel_local());
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getGlobalLogLevel", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getGlobalLogLevel", "local", true, start, System.nanoTime() - start);
			}
		}

	}

	private String getGlobalLogLevel_rmq(){
		logger.info("getGlobalLogLevel_rmq()");
		// Empty argument array.
		Object[] array = new Object[0];
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// `String` cast; any other reply type throws here.
		return logger.infoExit("getGlobalLogLevel_rmq returns '<>'", (String) invoker.synchronousInvoke(array, 
				"getGlobalLogLevel", 
				routingKey,
				false));
	}

	/**
	 * Forwards `farmId` and returns a `List<MetricConfig>`; timings go under
	 * `mgmtService.getAllMetric`.
	 */
	@Override
	public List<MetricConfig> getAllMetric(String farmId) {
		logger.trace("getAllMetric(farmId='<>')", farmId);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getAllMetric returns '<>'", getAllMetric_rmq(farmId));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getAllMetric", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getAllMetric", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				return logger.traceExit("getAllMetric returns '<>'", getAllMetric_local(farmId));
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.getAllMetric", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.getAllMetric", "local", true, start, System.nanoTime() - start);
			}
		}

	}

	private List<MetricConfig> getAllMetric_rmq(String farmId){
		logger.info("getAllMetric_rmq(farmId='<>')", farmId);
		// `farmId` at index 0.
		Object[] array = new Object[1];
		array[0] = farmId;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// Unchecked `List` cast; the elements are not checked to be `MetricConfig`.
		return logger.infoExit("getAllMetric_rmq returns '<>'", (List<MetricConfig>) invoker.synchronousInvoke(array, 
				"getAllMetric", 
				routingKey,
				false));
	}

	/**
	 * Map of levels in, no result; timings go under `mgmtService.setOrgsLogLevel`. This is the
	 * organisation counterpart of `setUsersLogLevel`.
	 */
	@Override
	public void setOrgsLogLevel(Map<String, String> logLevels) {
		logger.trace("setOrgsLogLevel(logLevels='<>')", logLevels);
		if (this.mgmtService == null) {
			/* do remote call. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			 setOrgsLogLevel_rmq(logLevels);
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.setOrgsLogLevel", "rmq",  false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.setOrgsLogLevel", "rmq",  true, start, System.nanoTime() - start);
			}
		} else {
			/* local invocation. */
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			 setOrgsLogLevel_local(logLevels);
			} catch(Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (statsService != null && !ie_error)
					statsService.addStat("mgmtService.setOrgsLogLevel", "local", false, start,System.nanoTime() - start);
				else if (statsService != null && ie_error)
					statsService.addStat("mgmtService.setOrgsLogLevel", "local", true, start, System.nanoTime() - start);
			}
		}
		logger.traceExit("setOrgsLogLevel returns", null);

	}

	private void setOrgsLogLevel_rmq(Map<String, String> logLevels){
		logger.info("setOrgsLogLevel_rmq(logLevels='<>')", logLevels);
		// The `logLevels` map at index 0.
		Object[] array = new Object[1];
		array[0] = logLevels;
		
		String routingKey = RoutingKey.buildRouitingKey(null);
		
		// The reply is discarded.
		invoker.synchronousInvoke(array, 
				"setOrgsLogLevel", 
				routingKey,
				false);
		// Reached only after `synchronousInvoke` returns normally.
		logger.infoExit("setOrgsLogLevel_rmq returns", null);
	}

	private ServiceContext createSyncInvokeContext(String operationName) {

		ServiceContext context = new ServiceContext();
		context.setServiceInterfaceName(MgmtServiceClient.serviceName );
		context.setOperationName(operationName);
		context.setProtocolEnum(ProtocolEnum.LOCAL);
		return context;
	}


	/**
	 * Local form of `getOrgsLogLevel`. It calls the delegate directly and makes sure failures
	 * leave as `F9RuntimeException`, so callers of the local path face one exception type. Every
	 * `_local` helper below repeats this guard, call and wrap pattern.
	 */
	private Map<String, String> getOrgsLogLevel_local(Collection<String> orgIds){
		try {
			// The public method has already checked the delegate. This guard fires only if
			// `mgmtService` becomes null between that check and here, for example through
			// `setMgmtService(null)` on another thread. The message asks the caller to retry.
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				// Thrown inside `try`, so it is caught by the `F9RuntimeException` handler below
				// and logged once before leaving.
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			// The delegate's result is returned as produced, with no copying or conversion.
			return mgmtService.getOrgsLogLevel(orgIds );

		} catch(F9RuntimeException f9ex) {
			// Logs the underlying cause when there is one, otherwise the exception itself. The
			// caught `F9RuntimeException` then goes to `logger.throwing` and on to the caller
			// without being wrapped again.
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			// Any other `Throwable`, including errors, is logged together with its direct cause.
			// Only one level of cause is logged, not the whole chain.
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			// A new `F9RuntimeException` is built from the caught throwable. Example: an
			// `IllegalStateException` from the delegate reaches the public method as
			// `F9RuntimeException`, which is then counted as a failed `local` call.
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `getFarms`, with the same guard and wrapping as `getOrgsLogLevel_local`.
	 */
	private Collection<Farm> getFarms_local(){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			// Parameterless delegate call; its collection is returned as is.
			return mgmtService.getFarms();

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `resetUsersLogLevel`. It returns nothing, so success is simply completing
	 * without an exception.
	 */
	private void resetUsersLogLevel_local(Collection<String> userIds){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			mgmtService.resetUsersLogLevel(userIds );
			// The explicit return inside `try` does not change the flow; the catch blocks still
			// cover the delegate call above it.
			return;

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `getAllDomainUsers`, passing `farmId` through unchanged.
	 */
	private List<UserLite> getAllDomainUsers_local(String farmId){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			// A null `farmId` reaches the delegate as is; any exception it raises is wrapped by
			// the handlers below.
			return mgmtService.getAllDomainUsers(farmId );

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `resetGlobalLogLevel`; the delegate is called with no arguments.
	 */
	private void resetGlobalLogLevel_local(){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			mgmtService.resetGlobalLogLevel( );
			return;

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `getLoggedInUsers`, keeping the `orgId`, `farmId` order in the delegate call.
	 */
	private Set<String> getLoggedInUsers_local(String orgId, String farmId){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			return mgmtService.getLoggedInUsers(orgId, farmId );

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `getDataByLongKey`; the three strings go to the delegate in declaration order.
	 */
	private String getDataByLongKey_local(String dataStoreName, String key, String farmId){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			return mgmtService.getDataByLongKey(dataStoreName, key, farmId );

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `deleteThrottleConfigInfo`, with no result to return.
	 */
	private void deleteThrottleConfigInfo_local(String key){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			mgmtService.deleteThrottleConfigInfo(key );
			return;

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `getThrottleConfigurations`; the delegate's collection is returned as
	 * produced.
	 */
	private Collection<ThrottleConfigInfo> getThrottleConfigurations_local(){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			return mgmtService.getThrottleConfigurations( );

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `deleteMetric`; `configKey` and `farmId` go to the delegate in that order.
	 */
	private void deleteMetric_local(String configKey, String farmId){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			mgmtService.deleteMetric(configKey, farmId );
			return;

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `addThrottleConfigInfo`. Unlike the remote path, the argument object is handed
	 * to the delegate directly, and the delegate's return value goes back to the caller.
	 */
	private ThrottleConfigInfo addThrottleConfigInfo_local(ThrottleConfigInfo throttleConfigInfo){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			return mgmtService.addThrottleConfigInfo(throttleConfigInfo );

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `setGlobalLogLevel`; `level` is passed without validation.
	 */
	private void setGlobalLogLevel_local(String level){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			mgmtService.setGlobalLogLevel(level );
			return;

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `getUsersLogLevel`, returning the delegate's map as produced.
	 */
	private Map<String, String> getUsersLogLevel_local(Collection<String> userIds){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			return mgmtService.getUsersLogLevel(userIds );

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `getThrottledServices`; the delegate is called with no arguments.
	 */
	private Collection<ThrottleServiceInfo> getThrottledServices_local(){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			return mgmtService.getThrottledServices( );

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of the four-argument `getData`; it calls the delegate's four-argument overload.
	 */
	private String getData_local(String dataStoreName, String key, String key2, String farmId){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			return mgmtService.getData(dataStoreName, key, key2, farmId );

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `getMetric`; it returns the delegate's `MetricConfig`, or null if the delegate
	 * returns null.
	 */
	private MetricConfig getMetric_local(String configKey, String farmId){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			return mgmtService.getMetric(configKey, farmId );

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `updateThrottleConfigInfo`, passing `key` and the configuration object to the
	 * delegate.
	 */
	private ThrottleConfigInfo updateThrottleConfigInfo_local(String key, ThrottleConfigInfo throttleConfigInfo){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			return mgmtService.updateThrottleConfigInfo(key, throttleConfigInfo );

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `setMetric`, with the three arguments in parameter order.
	 */
	private void setMetric_local(String configKey, MetricConfig metricConfig, String farmId){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			mgmtService.setMetric(configKey, metricConfig, farmId );
			return;

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `getStats`. Statistics for this call are recorded by the public method after
	 * this helper returns.
	 */
	private List<StatLite> getStats_local(String farmId){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			return mgmtService.getStats(farmId );

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `setUsersLogLevel`; the map object itself goes to the delegate.
	 */
	private void setUsersLogLevel_local(Map<String, String> logLevels){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			mgmtService.setUsersLogLevel(logLevels );
			return;

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of the three-argument `getData`; it calls the delegate's three-argument overload,
	 * not the four-argument one.
	 */
	private String getData_local(String dataStoreName, String key, String farmId){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			return mgmtService.getData(dataStoreName, key, farmId );

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `resetOrgsLogLevel`, with no result.
	 */
	private void resetOrgsLogLevel_local(Collection<String> orgIds){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			mgmtService.resetOrgsLogLevel(orgIds );
			return;

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `getFarmDomains`, passing `farmId` through.
	 */
	private FarmDomains getFarmDomains_local(String farmId){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			return mgmtService.getFarmDomains(farmId );

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `getAllUserData`, keeping the `farmId`, `username` order.
	 */
	private List<DataStoreData> getAllUserData_local(String farmId, String username){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			return mgmtService.getAllUserData(farmId, username );

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `getGlobalLogLevel`; it returns the delegate's string, or null if the delegate
	 * returns null.
	 */
	private String getGlobalLogLevel_local(){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			return mgmtService.getGlobalLogLevel( );

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `getAllMetric`, returning the delegate's list as produced.
	 */
	private List<MetricConfig> getAllMetric_local(String farmId){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			return mgmtService.getAllMetric(farmId );

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			throw new F9RuntimeException(logger.throwing(t));
		}
	}



	/**
	 * Local form of `setOrgsLogLevel`; the map goes to the delegate and nothing is returned.
	 */
	private void setOrgsLogLevel_local(Map<String, String> logLevels){
		try {
			if (mgmtService == null) {
				logger.trace("service mgmtService not initialized yet.");
				throw new F9RuntimeException("mgmtService is initializing now, please retry in few seconds.");
			}
			mgmtService.setOrgsLogLevel(logLevels );
			return;

		} catch(F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			
			// As in every local helper, the original throwable is logged before it is wrapped, so
			// the log holds the delegate's own exception even though the caller sees
			// `F9RuntimeException`.
			throw new F9RuntimeException(logger.throwing(t));
		}
	}


}
