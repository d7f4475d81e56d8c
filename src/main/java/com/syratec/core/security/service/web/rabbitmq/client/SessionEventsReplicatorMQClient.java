/*
 * Client side of session event replication. The listener callbacks all go through replicate, which
 * binds a user session to the thread when none is bound and then calls onSecurityEvent. That
 * method times the RabbitMQ send and records a success or error statistic. A session captured at
 * before-logout waits in loggingOut under its token id so that the later Logout event can still be
 * sent under that user. A second, local path calls the replicator bean found in initialize, and it
 * fails until that lookup has succeeded.
 */
package com.syratec.core.security.service.web.rabbitmq.client;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.AbstractSecurityEventListener;
import com.syratec.core.security.ISecurityEventMessage;
import com.syratec.core.security.SecurityEventType;
import com.syratec.core.security.service.web.interfaces.ISessionEventsReplicator;
import com.syratec.core.stat.interfaces.IStatService;
import com.syratec.svc.base.context.ServiceContext;
import com.syratec.svc.base.interfaces.IBeanInitProcessor;
import com.syratec.svc.base.protocol.ProtocolEnum;
import com.syratec.svc.base.rabbitmq.RabbitMQServiceInvoker;
import com.syratec.svc.base.rabbitmq.RoutingKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client side: sends onSecurityEvent over the queue and records timing statistics; a local path
 * calls the replicator bean directly. As a security event listener it sends this node's login and
 * logout events to every node's replicator.
 */
public class SessionEventsReplicatorMQClient extends AbstractSecurityEventListener implements ISessionEventsReplicator, IBeanInitProcessor {

    private static final Logger logger = LogManager.getLogger("freedom.mqclient." + SessionEventsReplicatorMQClient.class.getName());
    private static String serviceName = "com.syratec.core.security.service.web.interfaces.ISessionEventsReplicator";
    /**
     * Optional: when no statistics service is injected, events are still sent but no timings are
     * recorded.
     */
    private IStatService statsService;

    @Resource(name = "statServiceImpl")
    public void setStatisticsService(IStatService statisticsService) {
        this.statsService = statisticsService;
    }

    // Spring Injected
    private RabbitMQServiceInvoker invoker;
    // Initialized in IBeanInitProcessor#initialize()
    private ISessionEventsReplicator sessionEventsReplicator;
    // Sessions bound for a before-logout, by token id, until that logout's Logout event is sent
    private final Map<String, Session> loggingOut = new ConcurrentHashMap<>();

    public ISessionEventsReplicator getSessionEventsReplicator() {
        return sessionEventsReplicator;
    }

    public RabbitMQServiceInvoker getInvoker() {
        return invoker;
    }

    public void setInvoker(RabbitMQServiceInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public void initialize() {
        // The bean is fetched only if it is defined; otherwise the field stays null and
        // onSecurityEvent_local rejects every call.
        if (SpringApplicationContext.containsBean("sessionEventsReplicatorImpl")) {
            sessionEventsReplicator = (ISessionEventsReplicator) SpringApplicationContext.getBean("sessionEventsReplicatorImpl");
        }
    }

    @Override
    public void onSecurityEvent(ISecurityEventMessage event) {

        // Times the whole send in nanoseconds; the statistic records whether the send threw, and
        // any exception still reaches the caller.
        final long start = System.nanoTime();
        boolean ie_error = false;
        try {
            onSecurityEvent_rmq(event);

        } catch (Throwable ie_ex) {
            ie_error = true;
            // Rethrows the original throwable unchanged; the flag only selects the error variant
            // of the statistic.
            throw ie_ex;
        } finally {
            if (statsService != null) {
                if (!ie_error) {
                    statsService.addStat("sessionEventsReplicator.onSecurityEvent", "rmq", false, start, System.nanoTime() - start);
                } else {
                    statsService.addStat("sessionEventsReplicator.onSecurityEvent", "rmq", true, start, System.nanoTime() - start);
                }
            }
        }
    }

    @Override
    public void onLogin(ISecurityEventMessage message) {
        replicate(message);
    }

    @Override
    public void onBeforeLogout(ISecurityEventMessage message) {
        // A session is stored only when replicate bound one; if a session was already on the
        // thread, replicate returns null and nothing is kept.
        final Session session = replicate(message);
        if (session != null) {
            loggingOut.put(message.getTokenId(), session);
        }
    }

    @Override
    public void onLogout(ISecurityEventMessage message) {
        replicate(message);
    }

    @Override
    public void onLogoutFromAnotherDC(ISecurityEventMessage message) {
        replicate(message);
    }

    /**
     * The invoker sends as the bound session's user, so a logout made outside a request (session
     * timeout) binds the event's own session while it is still stored; its Logout event, sent once
     * the session is removed, binds the session of its before-logout. A failure to send is logged
     * and stops no login or logout. Returns the session bound here, if any.
     */
    private Session replicate(ISecurityEventMessage message) {
        // An already bound thread session wins and nothing new is bound. Example for a timeout
        // logout: BeforeLogout fetches session S for token T and stores it, then Logout removes T
        // and is sent under S. An unmatched Logout finds nothing and is sent with no session
        // bound.
        final Session session = SessionHolder.getSession() != null ? null
                : message.getEventType() == SecurityEventType.Logout ? loggingOut.remove(message.getTokenId())
                : getSecurityService().getSession(message);
        try {
            if (session != null) {
                SessionHolder.setSession(session);
            }
            onSecurityEvent(message);
        } catch (F9RuntimeException e) {
            logger.warn("Security event not replicated: " + message, e);
        } finally {
            if (session != null) {
                // Cleared only when bound here, so a request's own session is never taken off the
                // thread.
                SessionHolder.clearSession();
            }
        }
        return session;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

    public void onSecurityEvent_rmq(ISecurityEventMessage event) {
        logger.entry(event);

        // The event goes as element 0 of a one-element array, the shape the consumer reads as
        // inputs[0].
        final Object[] inputData = new Object[1];
        inputData[0] = event;

        final String routingKey = RoutingKey.buildRouitingKey(null);
        // The operation name must equal the consumer's "onSecurityEvent" case for the direct
        // dispatch.
        invoker.synchronousInvoke(inputData, "onSecurityEvent", routingKey, false);
        logger.exit();

    }

    private ServiceContext createSyncInvokeContext(String operationName) {

        // Names the replicator interface, the operation and the LOCAL protocol.
        final ServiceContext context = new ServiceContext();
        context.setServiceInterfaceName(serviceName);
        context.setOperationName(operationName);
        context.setProtocolEnum(ProtocolEnum.LOCAL);
        return context;
    }

    public void onSecurityEvent_local(ISecurityEventMessage event) {
        logger.entry(event);
        createSyncInvokeContext("onSecurityEvent");
        Object returnObject = null;
        try {

            // Null when initialize found no sessionEventsReplicatorImpl bean or has not run yet,
            // so callers get an F9RuntimeException asking them to retry.
            if (sessionEventsReplicator == null) {

                logger.exit("service sessionEventsReplicator not initialized yet.");
                throw new F9RuntimeException("sessionEventsReplicator is initializing now, please retry in few seconds.");
            }

            sessionEventsReplicator.onSecurityEvent(event);

            logger.exit();
            return;
        } catch (F9RuntimeException f9ex) {
            logger.catching(f9ex);
            returnObject = f9ex;
            logger.throwing(f9ex);
            throw f9ex;
        } catch (Throwable t) {
            logger.catching(t);
            returnObject = t;
            logger.throwing(t);
            throw new F9RuntimeException(t);
        }
    }

}
