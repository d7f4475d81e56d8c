/*
 * Subscription kind that is handed each changed object, together with its domain id, through push.
 */
package com.syratec.core.subscription;

public interface IPushSubscription<T> extends ISubscription {

	void push(String domainId, T changedObject);

}
