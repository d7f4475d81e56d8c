/*
 * Always sends ping over RabbitMQ through invoker. When a stat service is set, each call's timing
 * and error flag are recorded under "websocketCommandService.ping"/"rmq". initialize only fills
 * websocketCommandService from a websocketCommandServiceImpl bean, and only the public ping_local,
 * which ping never calls, uses that field. Unlike WebsocketCommandServiceClient, initialize never
 * looks up an invoker bean, so setInvoker has to supply it before ping runs.
 */
package com.syratec.svc.base.websocket.rabbitmq.client;

import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.stat.interfaces.IStatService;
import com.syratec.svc.base.context.ServiceContext;
import com.syratec.svc.base.interfaces.IBeanInitProcessor;
import com.syratec.svc.base.protocol.ProtocolEnum;
import com.syratec.svc.base.rabbitmq.RabbitMQServiceInvoker;
import com.syratec.svc.base.rabbitmq.RoutingKey;
import com.syratec.svc.base.websocket.interfaces.IWebsocketCommandService;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebsocketCommandServiceMQClient implements IWebsocketCommandService, IBeanInitProcessor {

    private static final Logger logger = LogManager.getLogger("freedom.mqclient." + WebsocketCommandServiceMQClient.class.getName());
    private static String serviceName = "com.syratec.svc.base.websocket.interfaces.IWebsocketCommandService";

    private IStatService statsService;

    @Resource(name = "statServiceImpl")
    public void setStatisticsService(IStatService statsService) {
        this.statsService = statsService;
    }

    /**
     * ping_rmq uses this without a null check, so if setInvoker was never called, ping throws
     * NullPointerException, which is recorded as an error stat.
     */
    private RabbitMQServiceInvoker invoker;
    private IWebsocketCommandService websocketCommandService;

    public IWebsocketCommandService getWebsocketCommandService() {
        return websocketCommandService;
    }

    public RabbitMQServiceInvoker getInvoker() {
        return invoker;
    }

    public void setInvoker(RabbitMQServiceInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public void initialize() {
        // A missing bean is not an error here; it only makes ping_local throw F9RuntimeException
        // later.
        if (SpringApplicationContext.containsBean("websocketCommandServiceImpl")) {
            this.websocketCommandService = (IWebsocketCommandService) SpringApplicationContext.getBean("websocketCommandServiceImpl");
        }
    }

    @Override
    public boolean ping(String url, String username, String wsKey, long orgId, String exchangeName) {
        long start = System.nanoTime();
        boolean ie_error = false;
        try {
            return ping_rmq(url,username,wsKey,orgId,exchangeName);
        } catch (Throwable ex) {
            // Sets the error flag for the finally block and rethrows the same throwable unchanged.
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
    }

    public boolean ping_rmq(String url, String username, String wsKey, long orgId, String exchangeName) {
        logger.entry(url, username, wsKey, orgId, exchangeName);
        Object inputArray[] = {url, username, wsKey, orgId, exchangeName};
        String routingKey = RoutingKey.buildRouitingKey(null);
        // exchangeName is both the last argument and the exchange parameter. The Object reply is
        // cast to boolean, so a null reply throws NullPointerException on unboxing.
        return logger.exit((boolean) invoker.synchronousInvoke(inputArray, "ping", routingKey, (String) inputArray[inputArray.length - 1]));
    }

    private ServiceContext createSyncInvokeContext(String operationName) {
        ServiceContext context = new ServiceContext();
        context.setServiceInterfaceName(serviceName);
        context.setOperationName(operationName);
        context.setProtocolEnum(ProtocolEnum.LOCAL);
        return context;
    }

    /**
     * An F9RuntimeException is rethrown as is after logging; any other Throwable is logged and
     * wrapped in a new F9RuntimeException.
     */
    public boolean ping_local(String url, String username, String wsKey, long orgId, String exchangeName) {
        logger.entry(url, username, wsKey, orgId, exchangeName);
        createSyncInvokeContext("ping");
        Object returnObject = null;
        try {
            if (websocketCommandService != null) {
                return logger.exit(websocketCommandService.ping(url,username,wsKey,orgId,exchangeName));
            } else { // should never come here .... for safe
                logger.exit("service websocketCommandService not initialized yet.");
                // Caught by the F9RuntimeException handler just below and rethrown unchanged.
                throw new F9RuntimeException("websocketCommandService is initializing now, please retry in few seconds.");
            }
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
