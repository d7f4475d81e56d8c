/*
 * Handles commands that arrive over RabbitMQ. processMethod reads the operation name from the
 * "opName" message header, Kryo-deserializes the body into an argument array and calls the
 * injected service. ping is dispatched directly with fixed casts. Any other name is invoked
 * reflectively through InvocationUtil, but only when IWebsocketCommandService declares a public
 * method with that name. The result is Kryo-serialized as the reply, or sent as an empty array
 * when it is null. A message without headers is rejected with F9RuntimeException.
 */
package com.syratec.svc.base.websocket.rabbitmq;

import com.syratec.core.excp.F9RuntimeException;
import com.syratec.svc.base.rabbitmq.IRabbitMQProcessor;
import com.syratec.svc.base.serialize.KryoSerializer;
import com.syratec.svc.base.util.InvocationUtil;
import com.syratec.svc.base.websocket.interfaces.IWebsocketCommandService;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebsocketCommandServiceRabbitMQImpl implements IRabbitMQProcessor {

    private final static Logger logger = LogManager.getLogger("freedom.mqprocessor." + WebsocketCommandServiceRabbitMQImpl.class.getName());
    
    private IWebsocketCommandService service;
    private KryoSerializer serializer;    

    public KryoSerializer getSerializer() {
        return serializer;
    }

    @Resource(name = "kryoSerializer")
    public void setSerializer(KryoSerializer serializer) {
        this.serializer = serializer;
    }

    public IWebsocketCommandService getService() {
        return service;
    }

    @Resource(name = "websocketCommandServiceClientImpl")
    public void setService(IWebsocketCommandService service) {
        this.service = service;
    }

    @Override
    public final byte[] processMethod(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        logger.entry(consumerTag, envelope, properties, body != null ? body.length : 0);

        Map<String, Object> headerMap = properties.getHeaders();
        Object returnObj = null;

        if (headerMap != null) {
            String operationName = Objects.toString(headerMap.get("opName"), null);
            // The body is deserialized before opName is checked, so a message with no opName still
            // needs a valid body and then gets an empty reply.
            Object[] inputs = (Object[]) serializer.deserialize(body);
            if (operationName != null) {
                switch (operationName) {
                    case "ping":
                        // The casts mirror the client's array: three strings, then orgId as a
                        // boxed Long, which is unboxed to long here, then exchangeName. A null or
                        // non-Long in position 3 makes this call throw.
                        returnObj = service.ping((String) inputs[0],(String) inputs[1],(String) inputs[2],(Long) inputs[3], (String) inputs[4]);
                        break;
                    default:
                        // The interface declares only ping, and ping is handled above, so at
                        // present every other name ends in this exception.
                        if (!isServiceOperation(operationName)) {
                            throw logger.throwing(new F9RuntimeException("Service Execution Failed. Unknown operation: " + operationName));
                        }
                        returnObj = InvocationUtil.invokeMethod(service, operationName, inputs);
                        break;
                }
            }
            logger.exit(returnObj);
            // returnObj stays null when opName is absent.
            if (returnObj == null) {
                return new byte[0];
            } else {
                return serializer.serialize(returnObj);
            }
        } else {
            throw logger.throwing(new F9RuntimeException("Service Execution Failed. No Header Found"));
        }
    }

    /**
     * Matches by name only, ignoring parameter types. Class.getMethods on an interface returns
     * just the interface's own public methods, not those of Object.
     */
    private static boolean isServiceOperation(String operationName) {
        for (Method method : IWebsocketCommandService.class.getMethods()) {
            if (method.getName().equals(operationName)) {
                return true;
            }
        }
        return false;
    }
}
