/*
 * Builds events of type T and delivers them for a subscription: to one target, as a broadcast, or
 * as an expiry notice.
 */
package com.syratec.core.subscription;

public interface ISubscriptionEventProcessor<T> {

	T generateEvent(boolean userInitiated);

	void sendEvent(ISubscription subscription, T event);

	void sendBroadcastEvent(ISubscription subscription, long v, T changedObjects);

	void sendExpiredEvent(ISubscription subscription);
}
