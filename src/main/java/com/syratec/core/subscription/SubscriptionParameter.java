/*
 * Keys for per-subscriber parameters; DURATION holds a Long in milliseconds.
 */
package com.syratec.core.subscription;

public enum SubscriptionParameter {
	DURATION
}
