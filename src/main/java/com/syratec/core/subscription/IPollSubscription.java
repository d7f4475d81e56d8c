/*
 * Subscription kind that produces its updates when poll is called, with no arguments.
 */
package com.syratec.core.subscription;

public interface IPollSubscription extends ISubscription {

	void poll();

}
