/*
 * Forwards security events to session-event replication, either over RabbitMQ through an invoker
 * or by calling a local replicator directly. Each call's duration is recorded as a stat.
 * initialize() must run before events arrive, because it looks up both collaborators by bean name
 * in the Spring context. When an invoker is present it always takes priority, and the local
 * replicator is used only when there is no invoker. The timing stat always uses the key
 * "sessionEventsReplicator.onSecurityEvent", tagged "rmq" or "local", with a flag that is true
 * when the call threw.
 */
package com.syratec.core.security.service.web.client;

import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.ISecurityEventMessage;
import com.syratec.core.security.service.web.interfaces.ISessionEventsReplicator;
import com.syratec.core.stat.interfaces.IStatService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.context.ServiceContext;
import com.syratec.svc.base.interfaces.IBeanInitProcessor;
import com.syratec.svc.base.protocol.ProtocolEnum;
import com.syratec.svc.base.rabbitmq.RabbitMQServiceInvoker;
import com.syratec.svc.base.rabbitmq.RoutingKey;

import javax.annotation.Resource;

public class SessionEventsReplicatorClient implements ISessionEventsReplicator, IBeanInitProcessor {

  private final static ILogger logger = Log4jLogger.build("freedom.initprocessor." + SessionEventsReplicatorClient.class.getName());

  private static String serviceName = "com.syratec.core.security.service.web.interfaces.ISessionEventsReplicator";

  @Resource(name = "statServiceImpl")
  private IStatService statsService;

  private RabbitMQServiceInvoker invoker;

  private ISessionEventsReplicator sessionEventsReplicator;

  public ISessionEventsReplicator getSessionEventsReplicator() {
    logger.trace("getSessionEventsReplicator()");
    return logger.traceExit("getSessionEventsReplicator returns '<>'", sessionEventsReplicator);
  }

  public void setSessionEventsReplicator(ISessionEventsReplicator sessionEventsReplicator) {
    logger.trace("setSessionEventsReplicator(sessionEventsReplicator='<>')", sessionEventsReplicator);
    this.sessionEventsReplicator = sessionEventsReplicator;
    logger.traceExit("setSessionEventsReplicator returns", null);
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

    // The proxy bean is preferred over the impl bean, and neither replaces a replicator already
    // set through the setter.
    if (sessionEventsReplicator == null && SpringApplicationContext.containsBean("sessionEventsReplicatorProxy")) {
      sessionEventsReplicator = (ISessionEventsReplicator) SpringApplicationContext.getBean("sessionEventsReplicatorProxy");
    }
    if (sessionEventsReplicator == null && SpringApplicationContext.containsBean("sessionEventsReplicatorImpl")) {
      sessionEventsReplicator = (ISessionEventsReplicator) SpringApplicationContext.getBean("sessionEventsReplicatorImpl");
    }
    // Unlike the replicator lookup, this replaces any invoker injected through the setter whenever
    // the bean exists.
    if (SpringApplicationContext.containsBean("sessionEventsReplicatorRabbitMQServiceInvoker")) {
      invoker = (RabbitMQServiceInvoker) SpringApplicationContext.getBean("sessionEventsReplicatorRabbitMQServiceInvoker");
    }

    // At least one delivery path must exist, otherwise onSecurityEvent would have nothing to call.
    if (invoker == null && sessionEventsReplicator == null) {
      throw new F9RuntimeException("Configuraiton Exception. Needs one implementation for Client invocation.");
    }
    logger.traceExit("initialize returns", null);
  }

  @Override
  public void onSecurityEvent(ISecurityEventMessage event) {
    logger.trace("onSecurityEvent(event='<>')", event);

    if (invoker != null) {
      // The start time and the elapsed nanoseconds are both passed to the stat. For example, a
      // start of 1000 and an end of 1500 record a duration of 500.
      long start = System.nanoTime();
      boolean ie_error = false;
      try {
        onSecurityEvent_rmq(event);
      } catch (Throwable ex) {
        // The flag is set before rethrowing so that the finally block records the call as failed.
        // The exception still reaches the caller unchanged.
        ie_error = true;
        throw ex;
      } finally {
        if (statsService != null) {
          if (!ie_error) {
            statsService.addStat("sessionEventsReplicator.onSecurityEvent", "rmq", false, start, System.nanoTime() - start);
          } else {
            statsService.addStat("sessionEventsReplicator.onSecurityEvent", "rmq", true, start, System.nanoTime() - start);
          }
        }
      }
    } else {
      // This is the local path, with the same timing and error recording but tagged "local".
      long start = System.nanoTime();
      boolean ie_error = false;
      try {
        onSecurityEvent_local(event);
      } catch (Throwable ex) {
        ie_error = true;
        throw ex;
      } finally {
        if (statsService != null) {
          if (!ie_error) {
            statsService.addStat("sessionEventsReplicator.onSecurityEvent", "local", false, start, System.nanoTime() - start);
          } else {
            statsService.addStat("sessionEventsReplicator.onSecurityEvent", "local", true, start, System.nanoTime() - start);
          }
        }
      }
    }

    logger.traceExit("onSecurityEvent returns", null);
  }

  private void onSecurityEvent_rmq(ISecurityEventMessage event) {
    logger.info("onSecurityEvent_rmq(event='<>')", event);
    // The remote operation takes its arguments as an array, here holding only the event.
    Object[] array = new Object[1];
    array[0] = event;
    String routingKey = RoutingKey.buildRouitingKey(null);
    invoker.synchronousInvoke(array, "onSecurityEvent", routingKey, false);
    logger.infoExit("onSecurityEvent_rmq returns", null);
  }

  /**
   * Builds a context naming this interface and the given operation, with the LOCAL protocol.
   */
  private ServiceContext createSyncInvokeContext(String operationName) {
    ServiceContext context = new ServiceContext();
    context.setServiceInterfaceName(serviceName);
    context.setOperationName(operationName);
    context.setProtocolEnum(ProtocolEnum.LOCAL);
    return context;
  }

  private void onSecurityEvent_local(ISecurityEventMessage event) {
    try {
      // This is reached when initialize() has not run or a null replicator was set later, since
      // initialize() rejects having neither collaborator.
      if (sessionEventsReplicator == null) {
        logger.trace("service sessionEventsReplicator not initialized yet.");
        throw new F9RuntimeException("sessionEventsReplicator is initializing now, please retry in few seconds.");
      }
      sessionEventsReplicator.onSecurityEvent(event);
    } catch (F9RuntimeException f9ex) {
      // The underlying cause is logged when there is one, but the original F9RuntimeException is
      // what gets rethrown.
      logger.catching((f9ex.getCause() == null ? f9ex : f9ex.getCause()));
      throw logger.throwing(f9ex);
    } catch (Throwable t) {
      logger.catching(t);
      if (t.getCause() != null) {
        logger.catching(t.getCause());
      }
      // Any other Throwable is wrapped, so callers of the local path only ever see
      // F9RuntimeException.
      throw new F9RuntimeException(logger.throwing(t));
    }
  }

}
