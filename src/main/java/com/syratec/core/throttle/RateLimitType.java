/*
 * Separates limits on the total number of requests from limits on requests running at the same
 * time.
 */
package com.syratec.core.throttle;

public enum RateLimitType {

	TOO_MANY_REQUESTS,
	TOO_MANY_CONCURRENT_REQUESTS,
	
}
