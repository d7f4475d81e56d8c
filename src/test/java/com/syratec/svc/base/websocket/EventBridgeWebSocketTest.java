/*
 * Checks personal event delivery in a started webapp. start() writes org 3501 and its agent
 * agent35 to the test database before the webapp starts. The test then logs in and sets the
 * resulting session as current. It opens the event bridge for the AGENT application and path,
 * registers a fake websocket for the org, and publishes a personal event for the user. The fake
 * websocket puts every text sent on its async remote into a queue, which the test polls for up to
 * 15 seconds because the message arrives by way of the broker rather than within the publish call.
 */
package com.syratec.svc.base.websocket;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.svc.base.context.EventContext;
import com.syratec.svc.base.rabbitmq.EventBridge;
import com.syratec.test.TestDatabase;
import com.syratec.test.TestWebapp;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.RemoteEndpoint;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In the started webapp: a personal event published for a logged-in user goes through the event
 * bridge's exchange to the user's own queue and from there to that user's open websocket.
 */
public class EventBridgeWebSocketTest {

    private static TestWebapp webapp;

    @BeforeClass
    public static void start() throws Exception {
        // REPLACE makes the setup rerunnable: a row with id 3501 left by an earlier run is
        // overwritten instead of causing a duplicate key error.
        TestDatabase.execute("REPLACE INTO domains (id, name, farm_id, data_center_id) VALUES (3501, 'websocket-test', 1, 1)");
        TestDatabase.replaceAgent(3501, 3501, "agent35");
        webapp = TestWebapp.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Clears the session the test set on this thread so it does not stay behind for later
        // tests in the same JVM.
        SessionHolder.clearContext();
        webapp.stop();
    }

    @Test
    public void userEventReachesTheUsersWebsocket() throws Exception {
        // The value returned by login goes straight to the securityService bean's getSession,
        // giving the server-side session of agent35.
        Session session = webapp.spring().getBean("securityService", ISecurityService.class).getSession(webapp.login("agent35", "secret"));
        SessionHolder.setSession(session);
        BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        javax.websocket.Session websocket = websocket("ws-35", sent);
        ((EventBridge) webapp.spring().getBean("eventBridge")).onOpen("AGENT", "/appsvcs/ws");
        // Registered under org 3501, the user's org from setup, with key-35 as the key. The
        // assertion requires a non-null result.
        assertNotNull(WebSocketSessionManager.getInstance(3501L).registerSession(websocket, session, "/appsvcs/ws", "key-35", "AGENT"));

        IWebSocketBridge bridge = (IWebSocketBridge) webapp.spring().getBean("webSocketBridge");
        // createPersonal addresses the event to this session's user. Its id 1030 must appear in
        // the delivered text together with the payload.
        bridge.publish("AGENT", EventContext.createPersonal("1030", "settings", "AGENT", session.getUser()), "payload-35");

        String text = sent.poll(15, TimeUnit.SECONDS);
        assertNotNull("nothing reached the websocket", text);
        assertTrue(text, text.contains("payload-35") && text.contains("1030"));
    }

    /** An open container websocket whose async sends are recorded and completed at once. */
    private static javax.websocket.Session websocket(String id, BlockingQueue<String> sent) {
        // Records each sendText argument, then at once completes the handler form with a default
        // SendResult so a sender waiting on completion is not left pending. Every other method
        // returns null.
        RemoteEndpoint.Async remote = (RemoteEndpoint.Async) Proxy.newProxyInstance(EventBridgeWebSocketTest.class.getClassLoader(),
                new Class<?>[]{RemoteEndpoint.Async.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendText")) {
                        sent.add((String) args[0]);
                        if (args.length > 1 && args[1] instanceof SendHandler) {
                            ((SendHandler) args[1]).onResult(new SendResult());
                        }
                    }
                    return null;
                });
        return (javax.websocket.Session) Proxy.newProxyInstance(EventBridgeWebSocketTest.class.getClassLoader(),
                new Class<?>[]{javax.websocket.Session.class}, (proxy, method, args) -> {
                    // hashCode and equals are answered so the proxy can be kept in hash-based
                    // collections, with equals meaning identity. Any unlisted method returns null.
                    switch (method.getName()) {
                        case "getId": return id;
                        case "isOpen": return true;
                        case "getAsyncRemote": return remote;
                        case "hashCode": return id.hashCode();
                        case "equals": return proxy == args[0];
                        case "toString": return "websocket " + id;
                        default: return null;
                    }
                });
    }
}
