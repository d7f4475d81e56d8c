/*
 * Runs a remote call round trip over a local broker connection. The VCC side registers an IGreeter
 * implementation and serves queue irc.greeter with an IRCServer. The APP side registers the
 * IGreeter interface and gets a proxy: each call is serialized, sent with IRCClient.invokeSync
 * together with the caller's session, and the reply is deserialized. Both sides share one
 * serializer and one four-thread executor but use separate channels. Each test first puts a
 * TestSessions session on the calling thread, because the VCC implementation reads the user name
 * from the session current where it runs.
 */
package com.syratec.svc.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.svc.base.rabbitmq.TestSessions;
import com.syratec.svc.base.serialize.KryoSerializer;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * A method of the VCC side called from the APP side through the registrators' proxies, the
 * IRC client and server and the local broker.
 */
public class IRCTest {

    public interface IGreeter {
        String greet(String name);
    }

    private static ClassPathXmlApplicationContext context;
    private static Connection connection;
    /**
     * Runs the work of both the server and the client; it is shut down after the connection closes
     * in stop().
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(4);
    private static IGreeter appSideGreeter;

    @BeforeClass
    public static void start() throws Exception {
        // the program's serializer and security service, and the context that sessions need
        context = FrameworkTestContext.loadLazy("messaging-test-context.xml");
        KryoSerializer serializer = (KryoSerializer) context.getBean("kryoSerializer");
        // Uses the default factory settings, so a broker must be reachable on the local default
        // host and port.
        connection = new ConnectionFactory().newConnection();

        // VCC side: serves its implementation on queue "irc.greeter"
        Channel vccChannel = connection.createChannel();
        // Non-durable, non-exclusive and auto-delete: the queue goes away once its last consumer
        // is gone, so no queue state carries over between runs.
        vccChannel.queueDeclare("irc.greeter", false, false, true, null);
        IRCRegistrator vcc = new IRCRegistrator(Role.VCC, null, serializer);
        vcc.register(new IGreeter() {
            @Override
            public String greet(String name) {
                // An empty name lets the second test trigger a failure on the serving side.
                if (name.isEmpty()) {
                    throw new IllegalArgumentException("no name");
                }
                // The user name comes from the session current while the call runs here, which
                // shows that the caller's session was carried across.
                return "hello " + name + " from " + SessionHolder.getSession().getUser().getUsername();
            }
        });
        // autoAck is false, so acknowledging deliveries is left to the IRCServer consumer.
        vccChannel.basicConsume("irc.greeter", false,
                new IRCServer(new Context(executor, vccChannel, serializer, new Object()), (ISecurityService) context.getBean("securityService"), vcc));

        // APP side: a proxy whose calls go out through the IRC client
        Channel appChannel = connection.createChannel();
        IRCClient client = new IRCClient(new Context(executor, appChannel, serializer, new Object()));
        // A one-element array lets the lambda refer to the registrator it is passed to, which is
        // not yet assigned when the lambda is created.
        IRCRegistrator[] app = new IRCRegistrator[1];
        // Each proxy call serializes the method and arguments with this registrator and sends
        // them, with the calling thread's session, to irc.greeter. The deserialized reply becomes
        // the return value.
        app[0] = new IRCRegistrator(Role.APP, (objD, methodD, args) -> serializer.deserialize(
                client.invokeSync("", "irc.greeter", app[0].serialize(methodD.method, args), SessionHolder.getSession())), serializer);
        app[0].register(IGreeter.class);
        appSideGreeter = (IGreeter) app[0].get(IGreeter.class).proxy;
    }

    @AfterClass
    public static void stop() throws Exception {
        SessionHolder.clearContext();
        connection.close();
        executor.shutdown();
        context.close();
    }

    @Test
    public void appSideCallRunsOnTheVccSideWithTheCallersSession() {
        Session session = TestSessions.session("token-48", "agent48", 48L, "4801");
        SessionHolder.setSession(session);
        // The expected text is built on the VCC side as "hello", the argument, "from" and the
        // caller's user name.
        assertEquals("hello world from agent48", appSideGreeter.greet("world"));
    }

    @Test
    public void failureOnTheVccSideComesBackToTheCaller() {
        SessionHolder.setSession(TestSessions.session("token-48b", "agent49", 48L, "4802"));
        try {
            appSideGreeter.greet("");
            fail("the VCC side's exception must come back");
        } catch (Exception e) {
            // The failure may arrive as an ExecutionException itself or wrapped one level deep.
            // Either way its message must carry the "no name" text thrown on the VCC side.
            Throwable cause = e instanceof ExecutionException ? e : e.getCause();
            assertTrue(String.valueOf(cause), cause instanceof ExecutionException && cause.getMessage().contains("no name"));
        }
    }
}
