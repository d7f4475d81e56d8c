/*
 * Forwards permission-change and channel-change notifications either over RabbitMQ through an
 * invoker or to a local ISessionChangeListener, and records timing statistics for each call.
 * initialize() resolves the local listener and the invoker from the Spring context, and it fails
 * if neither is available. Each public callback takes the RabbitMQ path whenever an invoker is set
 * and the local path otherwise. The chosen call is wrapped so that its duration and its success or
 * failure are reported to the stats service, when one is injected.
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

	private static final ILogger logger = Log4jLogger
			.build("freedom.initprocessor." + SessionChangeListenerClient.class.getName());
	/**
	 * Fully qualified interface name placed into contexts built by createSyncInvokeContext.
	 */
	private static String serviceName = "com.syratec.core.security.service.interfaces.ISessionChangeListener";

	/**
	 * Optional: every stat call is guarded by a null check, so a missing stats bean only disables
	 * the timing records.
	 */
	@Resource(name = "statServiceImpl")
	private IStatService statsService;

	/**
	 * When non-null, this selects the RabbitMQ path for every callback, even if a local listener
	 * is also set.
	 */
	private RabbitMQServiceInvoker invoker;

	private ISessionChangeListener sessionChangeListener;

	public ISessionChangeListener getSessionChangeListener() {
		logger.trace("getSessionChangeListener()");
		return logger.traceExit("getSessionChangeListener returns '<>'", this.sessionChangeListener);
	}

	public void setSessionChangeListener(ISessionChangeListener sessionChangeListener) {
		logger.trace("setSessionChangeListener(sessionChangeListener='<>')", sessionChangeListener);
		this.sessionChangeListener = sessionChangeListener;
		logger.traceExit("setSessionChangeListener returns", null);
	}

	public RabbitMQServiceInvoker getInvoker() {
		logger.trace("getInvoker()");
		return logger.traceExit("getInvoker returns '<>'", this.invoker);
	}

	public void setInvoker(RabbitMQServiceInvoker invoker) {
		logger.trace("setInvoker(invoker='<>')", invoker);
		this.invoker = invoker;
		logger.traceExit("setInvoker returns", null);
	}

	@Override
	public void initialize() {
		logger.trace("initialize()");

		// A setter-injected listener wins. Otherwise the proxy bean is tried before the impl bean,
		// so the impl is used only when no proxy bean is defined.
		if ((this.sessionChangeListener == null) && (SpringApplicationContext.containsBean("sessionChangeListenerProxy")))
			this.sessionChangeListener = ((ISessionChangeListener) SpringApplicationContext.getBean("sessionChangeListenerProxy"));

		if ((this.sessionChangeListener == null) && (SpringApplicationContext.containsBean("sessionChangeListenerImpl")))
			this.sessionChangeListener = ((ISessionChangeListener) SpringApplicationContext.getBean("sessionChangeListenerImpl"));

		// Unlike the listener, an invoker defined in the context replaces any invoker already set
		// through setInvoker.
		if ((SpringApplicationContext.containsBean("sessionChangeListenerRabbitMQServiceInvoker")))
			this.invoker = ((RabbitMQServiceInvoker) SpringApplicationContext.getBean("sessionChangeListenerRabbitMQServiceInvoker"));

		// Either dependency alone is enough. With neither, later callbacks would have no target,
		// so initialization fails here.
		if ((this.invoker == null) && (this.sessionChangeListener == null)) {
			throw new F9RuntimeException("Configuraiton Exception. Needs one implementation for Client invocation.");
		}
		logger.traceExit("initialize returns", null);
	}

	@Override
	public void onPermissionsUpdated(Long domainId, Long userId, Set<PermissionEnum> permissionDiff) {
		logger.trace("onPermissionsUpdated(domainId='<>', userId='<>', permissionDiff='<>')", domainId, userId, permissionDiff);
		if (this.invoker != null) {
			// start is in nanoseconds and is passed to the stat together with the elapsed time;
			// for example, start 1000 and end 4500 give a duration of 3500.
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				onPermissionsUpdated_rmq(domainId, userId, permissionDiff);
			} catch (Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				// Recorded in finally so that both outcomes are counted under the same stat name
				// with channel "rmq", and the error flag tells them apart.
				if (this.statsService != null) {
					if (!ie_error)
						this.statsService.addStat("sessionChangeListener.onPermissionsUpdated", "rmq", false, start, System.nanoTime() - start);
					else {
						this.statsService.addStat("sessionChangeListener.onPermissionsUpdated", "rmq", true, start, System.nanoTime() - start);
					}
				}
			}
		} else {
			// Same measurement as above, labelled "local" instead of "rmq", and guarded by an
			// unbraced nested if.
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				onPermissionsUpdated_local(domainId, userId, permissionDiff);
			} catch (Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (this.statsService != null)
					if (!ie_error)
						this.statsService.addStat("sessionChangeListener.onPermissionsUpdated", "local", false, start, System.nanoTime() - start);
					else {
						this.statsService.addStat("sessionChangeListener.onPermissionsUpdated", "local", true, start, System.nanoTime() - start);
					}
			}
		}
		logger.traceExit("onPermissionsUpdated returns", null);
	}

	private void onPermissionsUpdated_rmq(Long domainId, Long userId, Set<PermissionEnum> permissionDiff) {
		logger.info("onPermissionsUpdated_rmq(domainId='<>', userId='<>', permissionDiff='<>')", domainId, userId, permissionDiff);
		// Arguments are passed positionally, in the same order as this method's parameters,
		// together with the operation name.
		Object[] array = { domainId, userId, permissionDiff };
		// The routing key comes from the organisation id currently held by OrgContext.
		String routingKey = RoutingKey.buildRouitingKey(OrgContext.getOrgId());
		this.invoker.asynchronousInvoke(array, "onPermissionsUpdated", routingKey, false);
		logger.infoExit("onPermissionsUpdated_rmq returns", null);
	}

	@Override
	public void onChannelsUpdated(Long domainId, Long userId) {
		logger.trace("onChannelsUpdated(domainId='<>', userId='<>')", domainId, userId);
		// Same structure as onPermissionsUpdated: RabbitMQ when an invoker is set, otherwise
		// local, timed under the onChannelsUpdated stat name.
		if (this.invoker != null) {
			long start = System.nanoTime();
			boolean ie_error = false;
			try {
				onChannelsUpdated_rmq(domainId, userId);
			} catch (Throwable ex) {
				ie_error = true;
				throw ex;
			} finally {
				if (this.statsService != null) {
					if (!ie_error)
						this.statsService.addStat("sessionChangeListener.onChannelsUpdated", "rmq", false, start, System.nanoTime() - start);
					else {
						this.statsService.addStat("sessionChangeListener.onChannelsUpdated", "rmq", true, start, System.nanoTime() - start);
					}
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
				if (this.statsService != null)
					if (!ie_error)
						this.statsService.addStat("sessionChangeListener.onChannelsUpdated", "local", false, start, System.nanoTime() - start);
					else {
						this.statsService.addStat("sessionChangeListener.onChannelsUpdated", "local", true, start, System.nanoTime() - start);
					}
			}
		}
		logger.traceExit("onChannelsUpdated returns", null);
	}

	private void onChannelsUpdated_rmq(Long domainId, Long userId) {
		logger.info("onChannelsUpdated_rmq(domainId='<>', userId='<>')", domainId, userId);
		// Same positional convention as the permissions call, without the permission set.
		Object[] array = { domainId, userId };
		String routingKey = RoutingKey.buildRouitingKey(OrgContext.getOrgId());
		this.invoker.asynchronousInvoke(array, "onChannelsUpdated", routingKey, false);
		logger.infoExit("onChannelsUpdated_rmq returns", null);
	}

	/**
	 * Builds a ServiceContext that names the ISessionChangeListener interface and the given
	 * operation, using the LOCAL protocol.
	 */
	private ServiceContext createSyncInvokeContext(String operationName) {
		ServiceContext context = new ServiceContext();
		context.setServiceInterfaceName(serviceName);
		context.setOperationName(operationName);
		context.setProtocolEnum(ProtocolEnum.LOCAL);
		return context;
	}

	private void onPermissionsUpdated_local(Long domainId, Long userId, Set<PermissionEnum> permissionDiff) {
		try {
			// Reached when no invoker is set and no listener has been resolved, for example before
			// initialize has run. The caller then gets an F9RuntimeException rather than a
			// NullPointerException.
			if (this.sessionChangeListener == null) {
				logger.trace("service sessionChangeListener not initialized yet.");
				throw new F9RuntimeException("sessionChangeListener is initializing now, please retry in few seconds.");
			}
			this.sessionChangeListener.onPermissionsUpdated(domainId, userId, permissionDiff);
			return;
		} catch (F9RuntimeException f9ex) {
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
	 * Same guard, logging and wrapping as onPermissionsUpdated_local, delegating to
	 * onChannelsUpdated instead.
	 */
	private void onChannelsUpdated_local(Long domainId, Long userId) {
		try {
			if (this.sessionChangeListener == null) {
				logger.trace("service sessionChangeListener not initialized yet.");
				throw new F9RuntimeException("sessionChangeListener is initializing now, please retry in few seconds.");
			}
			this.sessionChangeListener.onChannelsUpdated(domainId, userId);
			return;
		} catch (F9RuntimeException f9ex) {
			logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
			throw logger.throwing(f9ex);
		} catch (Throwable t) {
			logger.catching(t);
			if (t.getCause() != null)
				logger.catching(t.getCause());
			throw new F9RuntimeException(logger.throwing(t));
		}
	}
}
