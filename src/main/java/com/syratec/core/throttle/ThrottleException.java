/*
 * Carries a RateLimit in an F9RuntimeException with code 429. The message is the RateLimit's
 * toString, or the default text when rateLimit is null; replacing the RateLimit later leaves that
 * message unchanged.
 */
package com.syratec.core.throttle;

import com.syratec.core.excp.F9RuntimeException;

public class ThrottleException extends F9RuntimeException {

	private static final long serialVersionUID = 1L;
	
	private RateLimit rateLimit ;

	public ThrottleException(RateLimit rateLimit) {
		super(RateLimit.TOO_MANY_REQUESTS_ERROR_CODE, rateLimit != null? rateLimit.toString(): RateLimit.TOO_MANY_REQUESTS_MESSAGE );
		this.rateLimit = rateLimit;
	}

	public RateLimit getRateLimit() {
		return rateLimit;
	}

	public void setRateLimit(RateLimit rateLimit) {
		this.rateLimit = rateLimit;
	}




}
