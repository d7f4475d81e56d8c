/*
 * Loads a lazy test context, builds one subscription from the queueStatsSubscription configuration
 * and gets the websocket message filter bean; both tests share that subscription instance. The
 * first test checks which users the filter passes for a broadcast before and after a subscriber is
 * added and removed. The second adds one subscriber with a short duration and one without, then
 * asks the subscription to drop expired ones. The two tests use different user names, so their
 * order does not change the results.
 */
package com.syratec.core.subscription;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syratec.core.app.Session;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.data.UserPrincipalBuilder;
import com.syratec.svc.base.context.EventContext;
import com.syratec.svc.base.interfaces.IWebSocketMessageFilter;
import com.syratec.svc.base.websocket.WebSocketMessage;
import com.syratec.svc.base.websocket.WebSocketSession;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Users subscribe to a configured subscription; the websocket filter lets its broadcast
 * events through only to subscribers, and expired subscribers are removed.
 */
public class SubscriptionFilterTest {

    private static ClassPathXmlApplicationContext context;
    private static Subscription<Object> subscription;
    private static IWebSocketMessageFilter filter;

    @BeforeClass
    public static void load() {
        context = FrameworkTestContext.loadLazy("subscription-test-context.xml");
        // The empty braces make an anonymous subclass; Spring did not create it, so autowireBean
        // on the next line fills its injected fields before any test uses it.
        subscription = new Subscription<Object>((SubscriptionConfiguration) context.getBean("queueStatsSubscription"), null) { };
        context.getAutowireCapableBeanFactory().autowireBean(subscription);
        filter = (IWebSocketMessageFilter) context.getBean("subscriptionWsMessageFilter");
    }

    @AfterClass
    public static void close() {
        context.close();
    }

    @Test
    public void configuredBroadcastReachesOnlySubscribers() {
        subscription.addSubscriber("4501", "subscriber45", null);
        WebSocketMessage event = new WebSocketMessage(EventContext.createBroadcast("4501", "update", "Supervisor", 4501L), "stats");
        // subscriber45 passes and other45, in the same org, is held back, because this event
        // belongs to the configured subscription and only subscriber45 was added.
        assertTrue(filter.filterMessage(true, websocket("subscriber45"), event));
        assertFalse(filter.filterMessage(true, websocket("other45"), event));
        // broadcasts without a subscription configuration go to everyone
        WebSocketMessage other = new WebSocketMessage(EventContext.createBroadcast("4599", "update", "Supervisor", 4501L), "x");
        assertTrue(filter.filterMessage(true, websocket("other45"), other));

        // After removal the same user is blocked, so the filter reads the current subscribers
        // rather than a copy taken earlier.
        subscription.removeSubscriber("4501", "subscriber45");
        assertFalse(filter.filterMessage(true, websocket("subscriber45"), event));
    }

    @Test
    public void expiredSubscriberIsRemoved() throws Exception {
        // The map is a HashMap copy of Map.of, so it is mutable; with a duration of 1, the test
        // expects short45 to count as expired after the 20 ms sleep.
        subscription.addSubscriber("4501", "short45", new java.util.HashMap<>(Map.of(SubscriptionParameter.DURATION, 1L)));
        subscription.addSubscriber("4501", "long45", null);
        Thread.sleep(20);
        // An empty list is passed, so only expiry can remove anyone; long45 has no parameters and
        // therefore no duration, so it stays.
        subscription.checkRemoveSubscribers("4501", Collections.emptyList());
        assertFalse(subscription.isUserSubscribed("4501", "short45"));
        assertTrue(subscription.isUserSubscribed("4501", "long45"));
    }

    /**
     * Builds a session for a user of org 4501 and domain "4501" whose principal and app session
     * share the token "token-<name>"; the javax.websocket.Session is a dynamic proxy that answers
     * getId with "ws-<name>" and null to every other method.
     */
    private static WebSocketSession websocket(String username) {
        UserPrincipal user = new UserPrincipalBuilder().build();
        user.setUsername(username);
        user.setTokenId("token-" + username);
        user.setOrgId(4501L);
        user.setDomainId("4501");
        Session session = Session.SessionBuilder.build("token-" + username);
        session.setUserPrincipal(user);
        javax.websocket.Session ws = (javax.websocket.Session) Proxy.newProxyInstance(SubscriptionFilterTest.class.getClassLoader(),
                new Class<?>[]{javax.websocket.Session.class}, (proxy, method, args) -> method.getName().equals("getId") ? "ws-" + username : null);
        return new WebSocketSession(ws, session, "/appsvcs/ws", "key-" + username, "Supervisor");
    }
}
