/*
 * Describes a rate-limit rejection: the error code, message, limit, period, reset time, and
 * whether the limit concerns request totals or concurrency. The class is annotated as a JAXB XML
 * root element, so it needs the public no-argument constructor and the getter/setter pairs. The
 * static factory fills in code 429 and a default message. ThrottleException carries an instance
 * and uses its toString as the exception text.
 */
package com.syratec.core.throttle;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement

public class RateLimit {
	
	/**
	 * 429 is the HTTP status code for Too Many Requests.
	 */
	public static final int TOO_MANY_REQUESTS_ERROR_CODE  = 429 ;
	
	public static final String TOO_MANY_REQUESTS_MESSAGE = "Too many requests";
	
	private int errorCode;
	
	private String message ;
	
	private Long rateLimit ;
	
	private TimePeriod rateLimitPeriod;
	
	/**
	 * Stays 0 unless it is set through the six-argument constructor or the setter.
	 */
	private long resetEpochSeconds;
	
	private RateLimitType rateLimitType ;
	
	
	public RateLimit(){}

	public RateLimit(RateLimitType rateLimitType,int errorCode, String message) {
		super();
		this.rateLimitType = rateLimitType;
		this.errorCode = errorCode;
		this.message = message;
	}

	public RateLimit(RateLimitType rateLimitType,int errorCode, String message, Long rateLimit, TimePeriod rateLimitPeriod,
			long reset) {
		super();
		this.rateLimitType = rateLimitType;
		this.errorCode = errorCode;
		this.message = message;
		this.rateLimit = rateLimit;
		this.rateLimitPeriod = rateLimitPeriod;
		this.resetEpochSeconds = reset;
	}
	
	/**
	 * Always uses code 429. The default text replaces the message only when the message is null;
	 * an empty string is kept as it is.
	 */
	public static RateLimit tooManyRequestRateLimit(RateLimitType rateLimitType, String message, Long rateLimit, TimePeriod rateLimitPeriod, long reset) {
		 return new RateLimit(rateLimitType, TOO_MANY_REQUESTS_ERROR_CODE, message != null? message : TOO_MANY_REQUESTS_MESSAGE, rateLimit, rateLimitPeriod,  reset);
	}

	public int getErrorCode() {
		return errorCode;
	}
	
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public Long getRateLimit() {
		return rateLimit;
	}
	
	public void setRateLimit(Long rateLimit) {
		this.rateLimit = rateLimit;
	}
	
	/**
	 * This getter and setter pair exposes rateLimitPeriod under the name rateLimitUnit.
	 * Property-based mapping therefore sees a property called rateLimitUnit, not rateLimitPeriod.
	 */
	public TimePeriod getRateLimitUnit() {
		return rateLimitPeriod;
	}
	
	public void setRateLimitUnit(TimePeriod rateLimitUnit) {
		this.rateLimitPeriod = rateLimitUnit;
	}
	
	public long getResetEpochSeconds() {
		return resetEpochSeconds;
	}
	
	public void setResetEpochSeconds(long reset) {
		this.resetEpochSeconds = reset;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	

	public RateLimitType getRateLimitType() {
		return rateLimitType;
	}

	public void setRateLimitType(RateLimitType rateLimitType) {
		this.rateLimitType = rateLimitType;
	}

	@Override
	public String toString() {
		return "RateLimit [errorCode=" + errorCode + ", message=" + message + ", rateLimit=" + rateLimit
				+ ", rateLimitPeriod=" + rateLimitPeriod + ", resetEpochSeconds=" + resetEpochSeconds
				+ ", rateLimitType=" + rateLimitType + "]";
	}
	
	



}
