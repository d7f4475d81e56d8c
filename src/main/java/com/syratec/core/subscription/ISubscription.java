/*
 * Contract for a subscription identified by id and name that tracks subscribers per domain and
 * user name. It covers adding with parameters, removing one or many, and querying membership and
 * details.
 */
package com.syratec.core.subscription;

import java.util.Collection;
import java.util.Map;

public interface ISubscription {

	String getId();

	String getName();

	SubscriptionConfiguration getConfiguration();

	SubscriptionData addSubscriber(String domainId, String userName, Map<SubscriptionParameter, Object> parameters);

	void removeSubscriber(String domainId, String userName);

	void checkRemoveSubscribers(String domainId, Collection<String> usernameToUnsubscribe);

	boolean isUserSubscribed(String domainId, String userName);

	SubscriptionInfo getSubscriptionInfo(String domainId, String userName);
}
