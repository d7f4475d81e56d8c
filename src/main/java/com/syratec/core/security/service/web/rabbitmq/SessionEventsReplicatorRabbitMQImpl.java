/*
 * Consumes queued calls for the session event replicator. Each message carries its operation name
 * in the "opName" header and its arguments as a Kryo-serialized Object array in the body.
 * processMethod decodes the body and sends onSecurityEvent straight to the injected replicator. It
 * allows other names only when they match a method of ISessionEventsReplicator, and it serializes
 * any return value as the reply. Both the serializer and the service must be injected before any
 * message arrives.
 */
package com.syratec.core.security.service.web.rabbitmq;

import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.ISecurityEventMessage;
import com.syratec.core.security.service.web.interfaces.ISessionEventsReplicator;
import com.syratec.svc.base.rabbitmq.IRabbitMQProcessor;
import com.syratec.svc.base.serialize.KryoSerializer;
import com.syratec.svc.base.util.InvocationUtil;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionEventsReplicatorRabbitMQImpl implements IRabbitMQProcessor {
    private static final Logger logger = LogManager.getLogger("freedom.mqprocessor." + SessionEventsReplicatorRabbitMQImpl.class.getName());

    // spring injected fields
    private ISessionEventsReplicator service;
    private KryoSerializer serializer;

    /**
     * @return the serializer
     */
    public KryoSerializer getSerializer() {
        return serializer;
    }

    /**
     * @param serializer the serializer to set
     */
    @Resource(name = "kryoSerializer")
    public void setSerializer(KryoSerializer serializer) {
        this.serializer = serializer;
    }

    /**
     * @return the service
     */
    public ISessionEventsReplicator getService() {
        return service;
    }

    /**
     * @param sessionEventsReplicator the service to set
     */
    @Resource(name = "sessionEventsReplicatorClientImpl")
    public void setService(ISessionEventsReplicator sessionEventsReplicator) {
        this.service = sessionEventsReplicator;
    }

    @Override
    public final byte[] processMethod(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        // Logs only the body length, not its bytes; a null body logs as 0.
        logger.entry(consumerTag, envelope, properties, body != null ? body.length : 0);
        final Map<String, Object> headerMap = properties.getHeaders();
        Object returnObj = null;

        if (headerMap != null) {

            final String operationName = Objects.toString(headerMap.get("opName"), null);
            // The body is decoded before the operation name is checked, so a message with headers
            // but no "opName" is still deserialized and is then answered with an empty reply.
            Object[] inputs = (Object[]) serializer.deserialize(body);
            if (operationName != null) {

                switch (operationName) {
                    case "onSecurityEvent": {
                        // The sender puts the event alone at index 0, and onSecurityEvent returns
                        // nothing, so returnObj stays null.
                        service.onSecurityEvent((ISecurityEventMessage) inputs[0]);
                        break;
                    }

                    default:
                        // Guards the reflective call: a name that is not a method of the
                        // replicator interface is rejected with an exception instead of being
                        // invoked.
                        if (!isServiceOperation(operationName)) {
                            throw logger.throwing(new F9RuntimeException("Service Execution Failed. Unknown operation " + operationName));
                        }
                        returnObj = InvocationUtil.invokeMethod(service, operationName, inputs);
                        break;
                }
            }

            logger.exit(returnObj);
            // A null result, which includes every void operation, becomes a zero-length array
            // rather than a serialized null.
            return returnObj == null ? new byte[0] : serializer.serialize(returnObj);

        } else {
            // Without headers there is no operation name, so the message is rejected.
            throw logger.throwing(new F9RuntimeException("Service Execution Failed. No Header Found"));
        }
    }

    /**
     * Matches by method name only, ignoring parameter types, against the public methods of the
     * interface.
     */
    private static boolean isServiceOperation(String operationName) {
        for (Method method : ISessionEventsReplicator.class.getMethods()) {
            if (method.getName().equals(operationName)) {
                return true;
            }
        }
        return false;
    }

}
