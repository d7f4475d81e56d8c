/*
 * Consumes RabbitMQ messages that carry session change events and dispatches each one to the
 * injected ISessionChangeListener. The operation name comes from the "opName" header, and the body
 * is decoded with the Kryo serializer into an argument array. The two known operations are called
 * directly with casts by index. Any other name is accepted only if the listener interface declares
 * a method with that name, and is then invoked reflectively. A non-null result is serialized back
 * as the reply; a null result gives an empty byte array.
 */
package com.syratec.core.security.service.rabbitmq;

import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.service.interfaces.ISessionChangeListener;
import com.syratec.svc.base.rabbitmq.IRabbitMQProcessor;
import com.syratec.svc.base.serialize.KryoSerializer;
import com.syratec.svc.base.util.InvocationUtil;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionChangeListenerRabbitMQImpl implements IRabbitMQProcessor {

    private static final Logger logger = LogManager.getLogger("freedom.mqprocessor." + SessionChangeListenerRabbitMQImpl.class.getName());

    private ISessionChangeListener service;
    private KryoSerializer serializer;

    public KryoSerializer getSerializer() {
        return serializer;
    }

    @Resource(name="kryoSerializer")
    public void setSerializer(KryoSerializer serializer) {
        this.serializer = serializer;
    }

    public ISessionChangeListener getService() {
        return service;
    }

    @Resource(name = "sessionChangeListenerClientImpl")
    public void setService(ISessionChangeListener service) {
        this.service = service;
    }

    @Override
    public final byte[] processMethod(String consumerTag, Envelope env, AMQP.BasicProperties props, byte[] bytes) {
        logger.entry(consumerTag, env, props, bytes != null ? bytes.length : 0);
        // A message without a header map is rejected by the else branch. A message whose headers
        // lack "opName" skips dispatch and gets an empty reply.
        Map<String, Object> headerMap = props.getHeaders();
        Object returnObj = null;
        if (headerMap != null) {
            Object opNameObj = headerMap.get("opName");
            String operationName = opNameObj != null ? opNameObj.toString() : null;

            // The body must be a Kryo-serialized Object[] in the listener method's parameter
            // order; for onPermissionsUpdated that is {domainId, userId, permission set}.
            Object[] inputs = (Object[]) serializer.deserialize(bytes);

            if (operationName != null) {
                switch (operationName) {
                    case "onPermissionsUpdated":
                        // If the sender's array holds other types, the casts throw
                        // ClassCastException. The Set is raw, so its element type is not checked
                        // here.
                        service.onPermissionsUpdated(((Long) inputs[0]), (Long) inputs[1], (Set) inputs[2]);
                        break;
                    case "onChannelsUpdated":
                        service.onChannelsUpdated(((Long) inputs[0]), (Long) inputs[1]);
                        break;
                    default:
                        // Only the method name is compared against the interface, not the
                        // parameter count or types.
                        if (!isServiceOperation(operationName)) {
                            throw logger.throwing(new F9RuntimeException("Service Execution Failed. Unsupported operation: " + operationName));
                        }
                        returnObj = InvocationUtil.invokeMethod(service, operationName, inputs);
                        break;
                }
            }
            logger.exit(returnObj);
            // Both known operations leave returnObj null, so they always reply with an empty
            // array.
            if (returnObj == null)
                return new byte[0];
            return serializer.serialize(returnObj);
        } else {
            throw logger.throwing(new F9RuntimeException("Service Execution Failed. No Header Found"));
        }
    }

    private static boolean isServiceOperation(String name) {
        // getMethods() on an interface returns its public methods, including those inherited from
        // superinterfaces.
        for (Method method : ISessionChangeListener.class.getMethods()) {
            if (method.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
