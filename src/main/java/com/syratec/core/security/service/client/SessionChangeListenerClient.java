/*
 * Forwards permission and channel update notifications either asynchronously through a RabbitMQ
 * invoker or to a local ISessionChangeListener. initialize must run first; it fills in whichever
 * of the two it finds as Spring beans. Whenever an invoker is present, it wins. Every call records
 * its start time, elapsed nanoseconds and a failure flag with the stats service, tagged "rmq" or
 * "local". On the local path, failures are logged and rethrown as F9RuntimeException.
 */
package com.syratec.core.security.service.client;

import com.syratec.core.app.OrgContext;
import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.data.PermissionEnum;
import com.syratec.core.security.service.interfaces.ISessionChangeListener;
import com.syratec.core.stat.interfaces.IStatService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.context.ServiceContext;
import com.syratec.svc.base.interfaces.IBeanInitProcessor;
import com.syratec.svc.base.protocol.ProtocolEnum;
import com.syratec.svc.base.rabbitmq.RabbitMQServiceInvoker;
import com.syratec.svc.base.rabbitmq.RoutingKey;

import java.util.Set;

import javax.annotation.Resource;

public class SessionChangeListenerClient implements ISessionChangeListener, IBeanInitProcessor {

	private static final ILogger logger = Log4jLogger.build("freedom.initprocessor." + SessionChangeListenerClient.class.getName());
	/**
	 * Interface name written into the ServiceContext that createSyncInvokeContext builds.
	 */
	private static String serviceName = "com.syratec.core.security.service.interfaces.ISessionChangeListener";

	@Resource(name = "statServiceImpl")
	private IStatService statsService;

	/**
	 * While this is non-null, every notification goes over RabbitMQ and the local listener is not
	 * called.
	 */
	private RabbitMQServiceInvoker invoker;

	private ISessionChangeListener sessionChangeListener;

	public ISessionChangeListener getSessionChangeListener() {
		logger.trace("getSessionChangeListener()");
		return logger.traceExit("getSessionChangeListener returns '<>'", sessionChangeListener);
	}

	public void setSessionChangeListener(ISessionChangeListener sessionChangeListener) {
		logger.trace("setSessionChangeListener(sessionChangeListener='<>')", sessionChangeListener);
		this.sessionChangeListener = sessionChangeListener;
		logger.traceExit("setSessionChangeListener returns", null);
	}

	public RabbitMQServiceInvoker getInvoker() {
		logger.trace("getInvoker()");
		return logger.traceExit("getInvoker returns '<>'", invoker);
	}

	public void setInvoker(RabbitMQServiceInvoker invoker) {
		logger.trace("setInvoker(invoker='<>')", invoker);
		this.invoker = invoker;
		logger.traceExit("setInvoker returns", null);
	}

	@Override
	public void initialize() {
		logger.trace("initialize()");
		// A listener already injected through the setter is kept; otherwise the proxy bean is
		// preferred over the impl bean.
		if (sessionChangeListener == null && SpringApplicationContext.containsBean("sessionChangeListenerProxy")) {
			sessionChangeListener = (ISessionChangeListener) SpringApplicationContext.getBean("sessionChangeListenerProxy");
		}
		if (sessionChangeListener == null && SpringApplicationContext.containsBean("sessionChangeListenerImpl")) {
			sessionChangeListener = (ISessionChangeListener) SpringApplicationContext.getBean("sessionChangeListenerImpl");
		}
		// Not guarded by a null check, so an invoker bean in the context replaces one set earlier
		// through setInvoker.
		if (SpringApplicationContext.containsBean("sessionChangeListenerRabbitMQServiceInvoker")) {
			invoker = (RabbitMQServiceInvoker) SpringApplicationContext.getBean("sessionChangeListenerRabbitMQServiceInvoker");
		}
		// at least one invocation path (remote or local) is required
		if (invoker == null && sessionChangeListener == null) {
			throw new F9RuntimeException("Configuraiton Exception. Needs one implementation for Client invocation.");
		}
		logger.traceExit("initialize returns", null);
	}
	@Override
	public void onPermissionsUpdated(Long domainId, Long userId, Set<PermissionEnum> permissionDiff) {
		logger.trace("onPermissionsUpdated(domainId='<>', userId='<>', permissionDiff='<>')", domainId, userId, permissionDiff);
		// The path is chosen on every call, so changing the invoker through setInvoker switches
		// routing for later calls.
		if (invoker != null) {
			
			// Start and duration both come from System.nanoTime and go to addStat as nanoseconds.
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
			onPermissionsUpdated_rmq(domainId, userId, permissionDiff);
			} catch (Throwable ex) {
				ie_error = true;
				// Rethrowing a caught Throwable compiles without a throws clause because the try
				// body throws no checked exceptions.
				throw ex;
			} finally {
				// The unbraced if covers the whole if/else below. With no stats service nothing is
				// recorded, but the exception still propagates; true marks a failed call.
				if(statsService!=null)
				if (!ie_error) {
					statsService.addStat("sessionChangeListener.onPermissionsUpdated", "rmq", false,
					start, System.nanoTime() - start);
				} else {
					statsService.addStat("sessionChangeListener.onPermissionsUpdated", "rmq", true,
					start, System.nanoTime() - start);
				}
			}
		} else {
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				onPermissionsUpdated_local(domainId, userId, permissionDiff);
			} catch (Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if(statsService!=null)
				if (!ie_error) {
					statsService.addStat("sessionChangeListener.onPermissionsUpdated", "local", false,
					start, System.nanoTime() - start);
				} else {
					statsService.addStat("sessionChangeListener.onPermissionsUpdated", "local", true,
					start, System.nanoTime() - start);
				}
			}
		}
		logger.traceExit("onPermissionsUpdated returns", null);
	}

	private void onPermissionsUpdated_rmq(Long domainId, Long userId, Set<PermissionEnum> permissionDiff) {
		logger.info("onPermissionsUpdated_rmq(domainId='<>', userId='<>', permissionDiff='<>')", domainId, userId, permissionDiff);
		// Argument order must match the parameters of ISessionChangeListener.onPermissionsUpdated,
		// since the operation is named by string.
		Object[] array = new Object[]{domainId, userId, permissionDiff};
		// The routing key depends on the org id OrgContext reports at call time, so an org context
		// has to be set before notifying.
		String routingKey = RoutingKey.buildRouitingKey(OrgContext.getOrgId());
		// For the rmq stat, the recorded duration covers only this invoke call.
		invoker.asynchronousInvoke(array, "onPermissionsUpdated", routingKey);
		logger.infoExit("onPermissionsUpdated_rmq returns", null);
	}

	@Override
	public void onChannelsUpdated(Long domainId, Long userId) {
		logger.trace("onChannelsUpdated(domainId='<>', userId='<>')", domainId, userId);
		// Same routing and stat recording as onPermissionsUpdated, under the key
		// sessionChangeListener.onChannelsUpdated.
		if (invoker != null) {

			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				onChannelsUpdated_rmq(domainId, userId);
			} catch (Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if(statsService!=null)
				if (!ie_error) {
					statsService.addStat("sessionChangeListener.onChannelsUpdated", "rmq", false,
							start, System.nanoTime() - start);
				} else {
					statsService.addStat("sessionChangeListener.onChannelsUpdated", "rmq", true,
							start, System.nanoTime() - start);
				}
			}
		} else {
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				onChannelsUpdated_local(domainId, userId);
			} catch (Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if(statsService!=null)
				if (!ie_error) {
					statsService.addStat("sessionChangeListener.onChannelsUpdated", "local", false,
							start, System.nanoTime() - start);
				} else {
					statsService.addStat("sessionChangeListener.onChannelsUpdated", "local", true,
							start, System.nanoTime() - start);
				}
			}
		}
		logger.traceExit("onChannelsUpdated returns", null);
	}

	private void onChannelsUpdated_rmq(Long domainId, Long userId) {
		logger.info("onChannelsUpdated_rmq(domainId='<>', userId='<>')", domainId, userId);
		// Two arguments in the order of ISessionChangeListener.onChannelsUpdated.
		Object[] array = new Object[]{domainId, userId};
		String routingKey = RoutingKey.buildRouitingKey(OrgContext.getOrgId());
		invoker.asynchronousInvoke(array, "onChannelsUpdated", routingKey);
		logger.infoExit("onChannelsUpdated_rmq returns", null);
	}
	
	/**
	 * Builds a LOCAL-protocol ServiceContext naming this interface and the given operation.
	 */
	private ServiceContext createSyncInvokeContext(String operationName) {
		ServiceContext context = new ServiceContext();
		context.setServiceInterfaceName(serviceName);
		context.setOperationName(operationName);
		context.setProtocolEnum(ProtocolEnum.LOCAL);
		return context;
	}

	/**
	 * A null listener, for example before initialize has found one, raises an F9RuntimeException
	 * that asks the caller to retry. An F9RuntimeException is rethrown unchanged after logging.
	 * Any other Throwable, Errors included, is wrapped in a new F9RuntimeException.
	 */
	private void onPermissionsUpdated_local(Long domainId, Long userId, Set<PermissionEnum> permissionDiff) {
		try {
			if (sessionChangeListener != null) {
				sessionChangeListener.onPermissionsUpdated(domainId, userId, permissionDiff);
			} else {
				logger.trace("service sessionChangeListener not initialized yet.");
				throw new F9RuntimeException("sessionChangeListener is initializing now, please retry in few seconds.");
			}
		} catch (F9RuntimeException f9ex) {
			// Logs the cause when there is one, so the underlying error rather than the wrapper
			// shows in the log.
			logger.catching(f9ex.getCause() != null ? f9ex.getCause() : f9ex);
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null) {
				logger.catching(t.getCause());
			}
			throw new F9RuntimeException(logger.throwing(t));
		}
	}

	/**
	 * Same checks and exception handling as onPermissionsUpdated_local, for channel updates.
	 */
	private void onChannelsUpdated_local(Long domainId, Long userId) {
		try {
			if (sessionChangeListener != null) {
				sessionChangeListener.onChannelsUpdated(domainId, userId);
			} else {
				logger.trace("service sessionChangeListener not initialized yet.");
				throw new F9RuntimeException("sessionChangeListener is initializing now, please retry in few seconds.");
			}
		}  catch (F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() != null ? f9ex.getCause() : f9ex);
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null) {
				logger.catching(t.getCause());
			}
			throw new F9RuntimeException(logger.throwing(t));
		}
	}
}
