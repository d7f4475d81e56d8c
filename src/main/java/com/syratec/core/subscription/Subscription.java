/*
 * Base subscription that keeps its subscribers in a shared key-value store, as one map from user
 * name to SubscriptionData per subscription id and organization. Every change reads that map,
 * edits it and writes it back while holding a distributed per-organization lock named after the
 * concrete class and the subscription id, so concurrent writers cannot lose each other's edits.
 * Reads such as isUserSubscribed go to the store without the lock. Expiry compares the injected
 * clock against each entry's start time and duration. Users found expired in
 * checkRemoveSubscribers are dropped and then sent an expired event under their own session. The
 * store, security service and lock manager arrive by @Resource injection and must be set before
 * any method runs.
 */
package com.syratec.core.subscription;

import com.syratec.core.app.Clock;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.data.IComboKeyDataStore;
import com.syratec.core.security.service.SecurityService;
import com.syratec.core.throttle.concurrency.SynchronizeManager;
import com.syratec.foundation.lock.LockUtils;
import com.syratec.foundation.lock.distributed.IF9DistributedLock;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.collections.MapUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Subscription<T> implements ISubscription {
    private static final Logger LOG = LogManager.getLogger(Subscription.class);

    private static final int MAX_LOCK_RETRY = 3;
    private static final int TRY_TIME = 3000;

    private final SubscriptionConfiguration configuration;
    private final ISubscriptionEventProcessor<T> eventProcessor;
    /**
     * Lock name made of the runtime class's simple name and the configuration id, e.g. class
     * PollSub with id agents gives PollSub.agents, so two classes with different simple names get
     * separate locks even for the same id.
     */
    private final String mutexName;

    @Resource(name = "subscriptionDataStore")
    private IComboKeyDataStore subscribersDataStore;
    @Resource(name = "securityService")
    private SecurityService securityService;
    @Resource(name = "synchronizeManager")
    protected SynchronizeManager synchronizeManager;

    /**
     * The expiry check adds millisecond durations to readings from this clock, so the readings
     * must be on the same scale.
     */
    private Clock clock = Clock.systemClock();

    protected Subscription(SubscriptionConfiguration configuration, ISubscriptionEventProcessor<T> eventProcessor) {
        this.configuration = configuration;
        this.eventProcessor = eventProcessor;
        this.mutexName = getClass().getSimpleName() + "." + configuration.getId();
    }

    @Override
    public SubscriptionData addSubscriber(final String orgId, final String userName, Map<SubscriptionParameter, Object> parameters) {
        LOG.info("addSubscriber orgId={}, userName={}, parameters={}", orgId, userName, parameters);

        // The start time and parameters are fixed before the lock is taken, so the timestamp is
        // the time of the call, not the time the lock was won.
        final SubscriptionData data = new SubscriptionData(clock.read(), checkParameters(parameters));
        // Adding a user who is already present replaces their entry, which restarts their duration
        // from the new timestamp.
        return (SubscriptionData) LockUtils.executeUnderLock(synchronizeManager.getDistributedOrgLock(orgId, mutexName), () ->{
            Map<String, SubscriptionData> orgSubscriptions = getOrgSubscriptions(orgId);

            orgSubscriptions.put(userName, data);

            // The whole organization map is written back, and the read, edit and write all happen
            // inside the lock, so no other writer's change can land in between.
            subscribersDataStore.put(getId(), orgId, orgSubscriptions);
            return data;
        });
    }

    /**
     * Null parameters become a new map. A missing DURATION defaults to the TTL in milliseconds, so
     * the default 3600 s gives 3600000. A non-null map passed in is changed in place, and a
     * DURATION that is not a Long fails the cast with ClassCastException.
     */
    private Map<SubscriptionParameter, Object> checkParameters(Map<SubscriptionParameter, Object> parameters) {
        if (parameters == null){
            parameters = new HashMap<>();
        }

        Long duration = (Long)parameters.get(SubscriptionParameter.DURATION);
        if (duration == null){
            duration = getConfiguration().getSubscriptionTTLSeconds() * 1000;
            parameters.put(SubscriptionParameter.DURATION, duration);
        }

        return parameters;
    }

    @Override
    public void removeSubscriber(final String orgId, final String userName) {
        LOG.info("removeSubscriber orgId={}, userName={}", orgId, userName);

        LockUtils.doUnderLock(synchronizeManager.getDistributedOrgLock(orgId, mutexName), () ->{
            Map<String, SubscriptionData> orgSubscriptions = getOrgSubscriptions(orgId);

            // A missing or empty map means there is nothing to remove, so nothing is written back.
            if (!MapUtils.isEmpty(orgSubscriptions)) {
                // If the user is absent, the map stays unchanged but is still written back.
                orgSubscriptions.keySet().remove(userName);

                subscribersDataStore.put(getId(), orgId, orgSubscriptions);
            }
        });
    }

    @Override
    public void checkRemoveSubscribers(final String orgId, final Collection<String> usersToUnsubscribe) {
        // Only the number of users to unsubscribe is logged, not their names.
        LOG.info("checkRemoveSubscribers orgId={}, usersToUnsubscribe={}", orgId, usersToUnsubscribe.size());

        // Filled inside the lock and read after it, so expired events are sent without holding the
        // organization lock.
        Collection<String> expired = new HashSet<>();
        LockUtils.doUnderLock(synchronizeManager.getDistributedOrgLock(orgId, mutexName), ()->{
            Map<String, SubscriptionData> orgSubscriptions = getOrgSubscriptions(orgId);
            if (!MapUtils.isEmpty(orgSubscriptions)) {
                // Expired users are worked out from the map read under the lock. Explicitly
                // unsubscribed users are removed as well but get no expired event.
                expired.addAll(getExpiredSessions(orgSubscriptions));

                orgSubscriptions.keySet().removeAll(expired);
                orgSubscriptions.keySet().removeAll(usersToUnsubscribe);

                subscribersDataStore.put(getId(), orgId, orgSubscriptions);
            }
        });

        // Each expired user whose session the security service can find gets the event with that
        // session bound to the thread; users without a session get no event.
        expired.stream()
                .map(securityService::getSessionByUsername)
                .filter(Objects::nonNull)
                .forEach(s -> {
                    SessionHolder.setSession(s);
                    // A runtime failure for one user is logged and does not stop the rest, and the
                    // finally clears the bound session so it cannot carry over to later work on
                    // this thread.
                    try {
                        eventProcessor.sendExpiredEvent(this);
                    } catch (RuntimeException e) {
                        LOG.catching(e);
                    } finally {
                        SessionHolder.clearContext();
                    }
                });
    }

    @Override
    public SubscriptionInfo getSubscriptionInfo(String orgId, String userName) {
        // Reads without the lock. An unknown user yields info marked not subscribed, with null
        // parameters.
        SubscriptionData data = getOrgSubscriptions(orgId).get(userName);
        return (data == null ? new SubscriptionInfo(getId(), getName(), false, null) :
                new SubscriptionInfo(getId(), getName(), true, data.getParameters()));
    }

    @Override
    public boolean isUserSubscribed(String orgId, String userName) {
        return getOrgSubscriptions(orgId).containsKey(userName);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, SubscriptionData> getOrgSubscriptions(String orgId) {
        Map<String, SubscriptionData> map = (Map<String, SubscriptionData>) subscribersDataStore.get(getId(), orgId);
        // A missing store entry becomes a new empty map, so callers can add to it and write it
        // back without a null check.
        return map == null ? new HashMap<>() : map;
    }

    protected Collection<String> getExpiredSessions(Map<String, SubscriptionData> orgSubscriptions) {
        Collection<String> result = new HashSet<>();
        // With a TTL of zero or less nothing is reported as expired here, whatever DURATION each
        // entry holds.
        if (configuration.neverExpire()) {
            return result;
        }

        long now = clock.read();
        for (Map.Entry<String, SubscriptionData> entry : orgSubscriptions.entrySet()) {
            SubscriptionData subscriptionData = entry.getValue();
            if (SubscriptionUtils.isSubscriptionExpired(subscriptionData, now)) {
                String userName = entry.getKey();
                result.add(userName);
            }
        }

        return result;
    }

    @Override
    public String getId() {
        return configuration.getId();
    }

    @Override
    public String getName() {
        return configuration.getName();
    }

    @Override
    public SubscriptionConfiguration getConfiguration() {
        return configuration;
    }

    protected ISubscriptionEventProcessor<T> getEventProcessor() {
        return eventProcessor;
    }

    /**
     * Makes up to 3 attempts of 3000 ms each, about 9 s at most. An interrupt is logged, the
     * interrupt status is restored and no further attempt runs. Unlock only when this returns true.
     */
    protected static boolean tryLock(IF9DistributedLock lock) {
        boolean locked = false;
        for(int retryCount = 0; retryCount < MAX_LOCK_RETRY; retryCount ++) {
            try {
                locked = lock.tryLock(TRY_TIME, TimeUnit.MILLISECONDS);
                if (locked) {
                    break;
                }
            } catch (InterruptedException e) {
                LOG.catching(e);
                Thread.currentThread().interrupt();
                break;
            }
        }
        return locked;
    }

    protected SecurityService getSecurityService() {
        return securityService;
    }

    @Override
    public String toString() {
        return "Subscription [id="+ getId() + ", configuration=" + configuration + "]";
    }
}
