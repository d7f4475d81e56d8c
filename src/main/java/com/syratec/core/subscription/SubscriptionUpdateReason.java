/*
 * Reasons a subscription change may report: subscribed, unsubscribed or expired.
 */
package com.syratec.core.subscription;

public enum SubscriptionUpdateReason {
	SUBSCRIBED,
	UNSUBSCRIBED,
	EXPIRED
}
