/*
 * Delivery mode derived from a configuration's update interval: polling or pushing.
 */
package com.syratec.core.subscription;

public enum SubscriptionMode {
	POLLING,
	PUSHING
}
