/*
 * Loads a lazy messaging context, takes the websocket-command invoker, and starts a
 * RabbitMQListener on a queue bound to that invoker's request exchange. A processor serves the
 * queue and picks its reply by the opName header. greet answers with a string naming the session
 * user seen on the listener side, note hands its argument to a static queue and answers nothing,
 * and any other operation throws. Each test puts a session into SessionHolder before invoking, the
 * session is cleared after each test, and the listener is closed before the context.
 */
package com.syratec.svc.base.rabbitmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syratec.core.app.SessionHolder;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.svc.base.serialize.KryoSerializer;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Calls over the local broker through the websocket-command invoker of messaging-context.xml
 * to a processor served by a RabbitMQListener on that invoker's request exchange.
 */
public class RabbitMQServiceInvokerTest {

    private static ClassPathXmlApplicationContext context;
    private static RabbitMQServiceInvoker invoker;
    private static RabbitMQListener listener;
    /**
     * Filled by the note operation on the processor's side and read by the asynchronous test.
     */
    private static final BlockingQueue<Object> notes = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startContext() {
        context = FrameworkTestContext.loadLazy("messaging-test-context.xml");

        invoker = (RabbitMQServiceInvoker) context.getBean("websocketCommandServiceRabbitMQServiceInvoker");
        KryoSerializer serializer = (KryoSerializer) context.getBean("kryoSerializer");
        RabbitMQQueueConfiguration queue = new RabbitMQQueueConfiguration();
        queue.setQueueName("invokerTest.testService");
        // Using the invoker's own exchange name is what routes its requests to this queue; as
        // auto-delete, the queue goes away once its consumer closes.
        queue.setExchangeName(invoker.getRequestQueueConfiguration().getExchangeName());
        queue.setHasRoutingKey(false);
        queue.setAutoDeleteQueue(true);
        queue.setListenerType(RabbitMQListenerType.SERVICE);
        listener = context.getBean(RabbitMQListenerFactory.class)
                .create((RabbitMQConnectionFactory) context.getBean("rabbitMQConnectionFactory"), new IRabbitMQProcessor() {
                    @Override
                    public byte[] processMethod(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                        // The body is the serialized Object array given to the invoke call, so
                        // args[0] is its first element.
                        Object[] args = (Object[]) serializer.deserialize(body);
                        switch (properties.getHeaders().get("opName").toString()) {
                            case "greet":
                                // the caller's session is bound again on this side from its token
                                return serializer.serialize("hello " + args[0] + " from " + SessionHolder.getSession().getUser().getUsername());
                            case "note":
                                notes.add(args[0]);
                                // No reply for the asynchronous note call.
                                return null;
                            default:
                                // Its message must reach the synchronous caller, as
                                // processorFailureReachesTheCaller checks.
                                throw new F9RuntimeException("unknown operation");
                        }
                    }
                }, queue);
        // Stops the class early if the listener is not open.
        assertTrue(listener.isOpen());
    }

    @AfterClass
    public static void stopContext() {
        listener.close();
        context.close();
    }

    @After
    public void clearSession() {
        SessionHolder.clearContext();
    }

    @Test
    public void synchronousCallGetsTheReplyAndAsynchronousCallArrives() throws Exception {
        // The reply names agent34, the user of this session, since the session is bound again on
        // the listener side from token-34.
        SessionHolder.setSession(TestSessions.session("token-34", "agent34", 34L, "3401"));

        assertEquals("hello world from agent34",
                invoker.synchronousInvoke(new Object[]{"world"}, "greet", RoutingKey.ANY_HOST_ROUTING_KEY, false));

        // Returns without a reply; the note is read from the queue instead, waiting up to 10
        // seconds.
        invoker.asynchronousInvoke(new Object[]{"fire and forget"}, "note", RoutingKey.ANY_HOST_ROUTING_KEY);
        assertEquals("fire and forget", notes.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void processorFailureReachesTheCaller() {
        SessionHolder.setSession(TestSessions.session("token-34-err", "agent35", 34L, "3402"));
        try {
            // No case handles unknownOperation, so the processor throws and the caller gets an
            // F9RuntimeException carrying that message.
            invoker.synchronousInvoke(new Object[]{}, "unknownOperation", RoutingKey.ANY_HOST_ROUTING_KEY, false);
            fail("the processor's exception must come back");
        } catch (F9RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("unknown operation"));
        }
    }

    @Test
    public void unroutableCallOnAnExchangeFailsFast() {
        SessionHolder.setSession(TestSessions.session("token-34-nr", "agent36", 34L, "3403"));
        long start = System.currentTimeMillis();
        try {
            // No queue is bound to amq.topic with this key, so the message cannot be routed; the
            // call must fail within 10 seconds rather than wait for a reply.
            invoker.synchronousInvoke(new Object[]{"x"}, "greet", "nobody.listens", "amq.topic");
            fail("no queue takes the message");
        } catch (F9RuntimeException e) {
            assertTrue(System.currentTimeMillis() - start < 10000);
        }
    }
}
