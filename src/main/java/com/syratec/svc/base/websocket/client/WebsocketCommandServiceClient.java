/*
 * Exposes the ping command behind IWebsocketCommandService and picks its route per call: an
 * in-process implementation or a synchronous RabbitMQ invoke. initialize fills both targets from
 * Spring beans. After that, ping takes the local route whenever websocketCommandService is set and
 * otherwise goes through invoker. Every ping is timed with System.nanoTime. When a stat service is
 * present, the time is recorded under "websocketCommandService.ping", tagged "local" or "rmq",
 * with a flag that is true when the call threw. Unless the setters were used, initialize has to
 * run before ping so that either route has a target.
 */
package com.syratec.svc.base.websocket.client;

import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.stat.interfaces.IStatService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.context.ServiceContext;
import com.syratec.svc.base.interfaces.IBeanInitProcessor;
import com.syratec.svc.base.protocol.ProtocolEnum;
import com.syratec.svc.base.rabbitmq.RabbitMQServiceInvoker;
import com.syratec.svc.base.rabbitmq.RoutingKey;
import com.syratec.svc.base.websocket.interfaces.IWebsocketCommandService;

import javax.annotation.Resource;

public class WebsocketCommandServiceClient implements IWebsocketCommandService, IBeanInitProcessor {

    private static final ILogger logger = Log4jLogger.build("freedom.initprocessor." + WebsocketCommandServiceClient.class.getName());
    private static String serviceName = "com.syratec.svc.base.websocket.interfaces.IWebsocketCommandService";

    /**
     * May be null; ping checks it before every addStat call, so timing is dropped rather than
     * failing when it is absent.
     */
    @Resource(name = "statServiceImpl")
    private IStatService statsService;

    private RabbitMQServiceInvoker invoker;
    /**
     * When non-null this takes precedence: ping never touches invoker, even if both are
     * configured.
     */
    private IWebsocketCommandService websocketCommandService;

    public IWebsocketCommandService getWebsocketCommandService() {
        logger.trace("getWebsocketCommandService()");
        return logger.traceExit("getWebsocketCommandService returns '<>'", websocketCommandService);
    }

    public void setWebsocketCommandService(IWebsocketCommandService websocketCommandService) {
        logger.trace("setWebsocketCommandService(websocketCommandService='<>')", websocketCommandService);
        this.websocketCommandService = websocketCommandService;
        logger.traceExit("setWebsocketCommandService returns", null);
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
        // Lookup order: a value already set through setWebsocketCommandService wins, then a bean
        // named websocketCommandServiceProxy, then websocketCommandServiceImpl.
        if (websocketCommandService == null && SpringApplicationContext.containsBean("websocketCommandServiceProxy")) {
            websocketCommandService = (IWebsocketCommandService) SpringApplicationContext.getBean("websocketCommandServiceProxy");
        }
        if (websocketCommandService == null && SpringApplicationContext.containsBean("websocketCommandServiceImpl")) {
            websocketCommandService = (IWebsocketCommandService) SpringApplicationContext.getBean("websocketCommandServiceImpl");
        }
        // Unlike the service, the invoker bean overwrites whatever setInvoker stored whenever that
        // bean exists.
        if (SpringApplicationContext.containsBean("websocketCommandServiceRabbitMQServiceInvoker")) {
            invoker = (RabbitMQServiceInvoker) SpringApplicationContext.getBean("websocketCommandServiceRabbitMQServiceInvoker");
        }
        // Startup fails only when neither route is available; having both is accepted, and then
        // the local route is used.
        if (invoker == null && websocketCommandService == null) {
            throw new F9RuntimeException("Configuraiton Exception. Needs one implementation for Client invocation.");
        }
        logger.traceExit("initialize returns", null);
    }

    @Override
    public boolean ping(String url, String username, String wsKey, long orgId, String exchangeName) {
        logger.trace("ping(url='<>', username='<>', wsKey='<>', orgId='<>', exchangeName='<>')", url, username, wsKey, orgId, exchangeName);
        // The route is decided by this field alone on each call, so changing it through the setter
        // switches routes for later calls.
        if (websocketCommandService == null) {
            long start = System.nanoTime();
            boolean ie_error = false;
            try {
                return logger.traceExit("ping returns '<>'", ping_rmq(url,username,wsKey,orgId,exchangeName));
            } catch (Throwable ex) {
                // The flag is set only on the exception path, and the same throwable is rethrown
                // unchanged. For example, an invoke that throws after 3 ms records addStat(...,
                // "rmq", true, start, about 3000000).
                ie_error = true;
                throw ex;
            } finally {
                if (statsService != null) {
                    if (!ie_error) {
                        statsService.addStat("websocketCommandService.ping", "rmq", false, start, System.nanoTime() - start);
                    } else {
                        statsService.addStat("websocketCommandService.ping", "rmq", true, start, System.nanoTime() - start);
                    }
                }
            }
        } else {
            long start = System.nanoTime();
            boolean ie_error = false;
            try {
                return logger.traceExit("ping returns '<>'", ping_local(url,username,wsKey,orgId,exchangeName));
            } catch (Throwable ex) {
                ie_error = true;
                throw ex;
            } finally {
                if (statsService != null) {
                    if (!ie_error) {
                        statsService.addStat("websocketCommandService.ping", "local", false, start, System.nanoTime() - start);
                    } else {
                        statsService.addStat("websocketCommandService.ping", "local", true, start, System.nanoTime() - start);
                    }
                }
            }
        }
    }

    private boolean ping_rmq(String url, String username, String wsKey, long orgId, String exchangeName) {
        logger.info("ping_rmq(url='<>', username='<>', wsKey='<>', orgId='<>', exchangeName='<>')", url, username, wsKey, orgId, exchangeName);
        // orgId is autoboxed to Long here; the RabbitMQ processor casts inputs[3] back to Long, so
        // the order and types of this array must match that side.
        Object inputArray[] = { url, username, wsKey, orgId, exchangeName };
        String routingKey = RoutingKey.buildRouitingKey(null);
        // exchangeName, the last array element, is also passed on its own as the exchange
        // argument. The reply is cast to boolean, so a null reply throws NullPointerException on
        // unboxing and a non-Boolean reply throws ClassCastException.
        return logger.infoExit("ping_rmq returns '<>'", (boolean) invoker.synchronousInvoke(inputArray, "ping", routingKey, (String) inputArray[inputArray.length - 1]));
    }

    private ServiceContext createSyncInvokeContext(String operationName) {
        ServiceContext context = new ServiceContext();
        context.setServiceInterfaceName(serviceName);
        context.setOperationName(operationName);
        context.setProtocolEnum(ProtocolEnum.LOCAL);
        return context;
    }

    /**
     * Callers of the local route see only F9RuntimeException. An F9RuntimeException passes through
     * unchanged; any other Throwable, including an Error, is logged with its cause and wrapped.
     */
    private boolean ping_local(String url, String username, String wsKey, long orgId, String exchangeName) {
        try {
            if (websocketCommandService != null) {
                return websocketCommandService.ping(url,username,wsKey,orgId,exchangeName);
            } else { // should never come here .... for safe
                logger.trace("service websocketCommandService not initialized yet.");
                // This exception has no cause, so the handler below logs the exception itself and
                // rethrows it unchanged.
                throw new F9RuntimeException("websocketCommandService is initializing now, please retry in few seconds.");
            }
        } catch (F9RuntimeException f9ex) {
             // Logs the underlying cause when one exists, otherwise the exception, but always
             // rethrows the original F9RuntimeException.
             logger.catching(f9ex.getCause() == null ? f9ex : f9ex.getCause());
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
