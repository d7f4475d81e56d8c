package com.syratec.svc.base.websocket;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.svc.base.context.EventContext;
import com.syratec.svc.base.rabbitmq.EventBridge;
import com.syratec.svc.base.rabbitmq.TestSessions;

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
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * An event published for a user goes through the event bridge's exchange to the user's own
 * queue and from there to that user's open websocket.
 */
public class EventBridgeWebSocketTest {

    private static ClassPathXmlApplicationContext context;

    @BeforeClass
    public static void startContext() {
        context = FrameworkTestContext.loadLazy("messaging-test-context.xml");
    }

    @AfterClass
    public static void stopContext() {
        SessionHolder.clearContext();
        context.close();
    }

    @Test
    public void userEventReachesTheUsersWebsocket() throws Exception {
        Session session = TestSessions.session("token-35", "agent35", 35L, "3501");
        SessionHolder.setSession(session);
        BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        javax.websocket.Session websocket = websocket("ws-35", sent);

        EventBridge eventBridge = (EventBridge) context.getBean("eventBridge");
        eventBridge.onOpen("AGENT", "/appsvcs/ws");
        assertNotNull(WebSocketSessionManager.getInstance(35L).registerSession(websocket, session, "/appsvcs/ws", "key-35", "AGENT"));

        IWebSocketBridge bridge = (IWebSocketBridge) context.getBean("webSocketBridge");
        bridge.publish("AGENT", EventContext.createPersonal("1030", "settings", "AGENT", session.getUser()), "payload-35");

        String text = sent.poll(15, TimeUnit.SECONDS);
        assertNotNull("nothing reached the websocket", text);
        assertTrue(text, text.contains("payload-35") && text.contains("1030"));
    }

    /** An open container websocket whose async sends are recorded and completed at once. */
    private static javax.websocket.Session websocket(String id, BlockingQueue<String> sent) {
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
