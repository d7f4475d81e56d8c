/*
 * Spring injects the subscription store and, through setApplicationContext, every
 * SubscriptionConfiguration bean, indexed by the text form of its event id. For each message,
 * filterMessage looks up the message's event id and, on a match, checks the store for the session
 * user under that subscription id and the user's domain. Messages that are not broadcast, or have
 * no matching configuration, pass through. wsPath reports the two web socket paths the filter
 * names.
 */
package com.syratec.core.subscription;

import com.syratec.core.data.IComboKeyDataStore;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.svc.base.interfaces.IWebSocketMessageFilter;
import com.syratec.svc.base.websocket.WebSocketMessage;
import com.syratec.svc.base.websocket.WebSocketSession;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Filters broadcast web socket messages: a broadcast message whose event id belongs to a registered
 * subscription configuration is delivered only to users subscribed to that subscription.
 */
public class SubscriptionWsMessageFilter implements IWebSocketMessageFilter, ApplicationContextAware {
    /**
     * Unmodifiable, so callers of wsPath cannot change the path set.
     */
    private static final Set<String> WS_PATHS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("/appsvcs/ws", "/supsvcs/sws"))
    );

    @Resource(name = "subscriptionDataStore")
    private IComboKeyDataStore subscribersDataStore;

    // subscription configurations for event ids
    private Map<String, SubscriptionConfiguration> subscriptionsConfs = new HashMap<>();

    @Override
    public boolean filterMessage(boolean broadCastMessage, WebSocketSession wsSession, WebSocketMessage wsMsg) {
        // Only the message's own broadcast flag decides whether filtering applies; the
        // broadCastMessage argument is not read, and a null message passes.
        if (wsMsg != null && wsMsg.getContext().isBroadCast()) {
            // Keys are String.valueOf of each configuration's int event id, so event id 42 is
            // stored under the text 42.
            SubscriptionConfiguration subscriptionConfig = subscriptionsConfs.get(wsMsg.getContext().getEventId());
            UserPrincipal user = wsSession.getUserPrincipal();
            return subscriptionConfig == null || isUserSubscribed(user, subscriptionConfig);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean isUserSubscribed(UserPrincipal user, SubscriptionConfiguration subscriptionConfig) {
        // Reads the same store entry that Subscription writes: the subscription id first, then the
        // user's domain id in the organization position.
        Map<String, SubscriptionData> map = (Map<String, SubscriptionData>) subscribersDataStore.get(subscriptionConfig.getId(), user.getDomainId());
        // Membership is decided by user name alone and the stored duration is not checked, so an
        // expired subscriber who has not yet been removed still receives messages.
        return (map != null && map.containsKey(user.getUsername()));
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Runs when the context is set. If two configurations share an event id, only the one
        // iterated last stays in the map.
        Collection<SubscriptionConfiguration> values = applicationContext.getBeansOfType(SubscriptionConfiguration.class).values();
        for (SubscriptionConfiguration subscriptionConfig : values) {
            subscriptionsConfs.put(String.valueOf(subscriptionConfig.getEventId()), subscriptionConfig);
        }
    }

    @Override
    public Set<String> wsPath() {
        return WS_PATHS;
    }
}
