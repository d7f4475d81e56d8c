/*
 * Implements ISessionChangeListener on the sending side: each listener call becomes an
 * asynchronous RabbitMQ invocation instead of an in-process call. Each public interface method
 * times its matching _rmq method with System.nanoTime and, when a stats service is set, records
 * the result with a success or failure flag. The _rmq methods pack the arguments into an Object[]
 * in parameter order and send them under the interface method's name, with a routing key built
 * from the current org id. The _local methods instead call a listener bean found by initialize(),
 * and they fail until that lookup has succeeded. invoker must be set before any remote call.
 */
package com.syratec.core.security.service.rabbitmq.client;

import com.syratec.core.app.OrgContext;
import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.data.PermissionEnum;
import com.syratec.core.security.service.interfaces.ISessionChangeListener;
import com.syratec.core.stat.interfaces.IStatService;
import com.syratec.svc.base.context.ServiceContext;
import com.syratec.svc.base.interfaces.IBeanInitProcessor;
import com.syratec.svc.base.protocol.ProtocolEnum;
import com.syratec.svc.base.rabbitmq.RabbitMQServiceInvoker;
import com.syratec.svc.base.rabbitmq.RoutingKey;

import java.util.Set;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionChangeListenerMQClient implements ISessionChangeListener, IBeanInitProcessor {

    private static final Logger logger = LogManager.getLogger("freedom.mqclient." + SessionChangeListenerMQClient.class.getName());

    /**
     * Fully qualified interface name, set on the ServiceContext built for local calls.
     */
    private static String serviceName = "com.syratec.core.security.service.interfaces.ISessionChangeListener";

    private IStatService statsService;
    private RabbitMQServiceInvoker invoker;

    //Local instance used by the *_local methods, which call it directly without recording stats.
    private ISessionChangeListener sessionChangeListener;

    @Resource(name = "statServiceImpl")
    public void setStatisticsService(IStatService statsService) {
        this.statsService = statsService;
    }

    public ISessionChangeListener getSessionChangeListener() {
        return sessionChangeListener;
    }

    public RabbitMQServiceInvoker getInvoker() {
        return invoker;
    }

    public void setInvoker(RabbitMQServiceInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public void initialize() {
        // If no bean named "sessionChangeListenerImpl" exists, the field stays null, and both
        // _local methods then throw an F9RuntimeException that asks the caller to retry.
        if (SpringApplicationContext.containsBean("sessionChangeListenerImpl")) {
            sessionChangeListener = (ISessionChangeListener) SpringApplicationContext.getBean("sessionChangeListenerImpl");
        }
    }

    @Override
    public void onPermissionsUpdated(Long domainId, Long userId, Set<PermissionEnum> permissionDiff) {
        // The measured time covers only the _rmq call, which hands the message to the invoker.
        long start = System.nanoTime();
        boolean ie_error = false;
        try {
            onPermissionsUpdated_rmq(domainId, userId, permissionDiff);
        } catch (Throwable ex) {
            ie_error = true;
            throw ex;
        } finally {
            // Without a stats service nothing is recorded. Otherwise the stat gets the failure
            // flag, the start reading and the elapsed nanoseconds.
            if (statsService != null) {
                if (!ie_error) {
                    statsService.addStat("sessionChangeListener.onPermissionsUpdated", "rmq", false, start, System.nanoTime() - start);
                } else {
                    statsService.addStat("sessionChangeListener.onPermissionsUpdated", "rmq", true, start,System.nanoTime() - start);
                }
            }
        }
    }

    public void onPermissionsUpdated_rmq(Long domainId, Long userId, Set<PermissionEnum> permissionDiff) {
        logger.entry(domainId, userId, permissionDiff);
        // The order must match the receiving side, which casts by index: domainId, userId,
        // permission set.
        Object[] array = new Object[]{domainId, userId, permissionDiff};
        // The routing key is built from whatever org id OrgContext reports at the moment of the
        // call.
        String routingKey = RoutingKey.buildRouitingKey(OrgContext.getOrgId());
        // The operation string must equal the interface method name, because the receiver
        // dispatches on that name.
        invoker.asynchronousInvoke(array, "onPermissionsUpdated", routingKey);
    }

    @Override
    public void onChannelsUpdated(Long domainId, Long userId){
        // Same timing and stats pattern as onPermissionsUpdated, under a separate stat name.
        long start = System.nanoTime();
        boolean ie_error = false;
        try {
            onChannelsUpdated_rmq(domainId, userId);
        } catch (Throwable ex) {
            ie_error = true;
            throw ex;
        } finally {
            if (statsService != null) {
                if (!ie_error) {
                    statsService.addStat("sessionChangeListener.onChannelsUpdated", "rmq", false, start, System.nanoTime() - start);
                } else {
                    statsService.addStat("sessionChangeListener.onChannelsUpdated", "rmq", true, start,System.nanoTime() - start);
                }
            }
        }
    }

    public void onChannelsUpdated_rmq(Long domainId, Long userId) {
        logger.entry(domainId, userId);
        // Two-element array in the order domainId, userId.
        Object[] array = new Object[]{domainId, userId};
        String routingKey = RoutingKey.buildRouitingKey(OrgContext.getOrgId());
        invoker.asynchronousInvoke(array, "onChannelsUpdated", routingKey);
    }

    /**
     * Builds a context that marks the call as LOCAL for the listener interface and the given
     * operation.
     */
    private ServiceContext createSyncInvokeContext(String operationName) {
        ServiceContext context = new ServiceContext();
        context.setServiceInterfaceName(serviceName);
        context.setOperationName(operationName);
        context.setProtocolEnum(ProtocolEnum.LOCAL);
        return context;
    }

    public void onPermissionsUpdated_local(Long domainId, Long userId, Set<PermissionEnum> permissionDiff) {
        logger.entry(domainId, userId, permissionDiff);
        createSyncInvokeContext("onPermissionsUpdated");
        Object returnObject = null;
        try {
            // Runs the listener in this JVM, with no stats recorded.
            if (sessionChangeListener != null) {
                sessionChangeListener.onPermissionsUpdated(domainId, userId, permissionDiff);
            } else {
                logger.exit("service sessionChangeListener not initialized yet.");
                throw new F9RuntimeException("sessionChangeListener is initializing now, please retry in few seconds.");
            }
            logger.exit();
        } catch (F9RuntimeException f9ex) {
            logger.catching(f9ex);
            returnObject = f9ex;
            // logger.throwing returns its argument, so the F9RuntimeException is logged and
            // rethrown unchanged.
            throw logger.throwing(f9ex);
        } catch (Throwable t) {
            logger.catching(t);
            returnObject = t;
            logger.throwing(t);
            // Any other throwable, Errors included, is logged and rethrown wrapped in an
            // F9RuntimeException.
            throw new F9RuntimeException(t);
        }
    }

    public void onChannelsUpdated_local(Long domainId, Long userId) {
        logger.entry(domainId, userId);
        createSyncInvokeContext("onChannelsUpdated");
        Object returnObject = null;
        try {
            if (sessionChangeListener != null) {
                sessionChangeListener.onChannelsUpdated(domainId, userId);
            } else {
                logger.exit("service sessionChangeListener not initialized yet.");
                // Same null check and exception handling as onPermissionsUpdated_local.
                throw new F9RuntimeException("sessionChangeListener is initializing now, please retry in few seconds.");
            }
            logger.exit();
        } catch (F9RuntimeException f9ex) {
            logger.catching(f9ex);
            returnObject = f9ex;
            throw logger.throwing(f9ex);
        } catch (Throwable t) {
            logger.catching(t);
            returnObject = t;
            logger.throwing(t);
            throw new F9RuntimeException(t);
        }
    }

}
