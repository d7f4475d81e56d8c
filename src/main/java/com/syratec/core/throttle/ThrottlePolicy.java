/*
 * Describes one limit: a time period, optional caps on total and concurrent accesses, a burst
 * allowance, a priority, an active flag, and the share of change a counter may build up before its
 * delta threshold is reached. ThrottlePolicyUtils validates policies and reads deltaRetainPercent
 * and timePeriod in checkDeltaThresholdReached. ThrottlePolicyChain holds an array of policies and
 * compares chains element by element through this class's equals.
 */
package com.syratec.core.throttle;

public class ThrottlePolicy {
	
	/**
	 * ThrottlePolicyUtils.isValid accepts deltaRetainPercent only from 10 to 75 inclusive. The
	 * default sits at the lower bound.
	 */
	public static final int DEFAULT_DELTA_RETAIN_PERCENT = 10;
	public static final int MIN_DELTA_RETAIN_PERCENT = 10;
	public static final int MAX_DELTA_RETAIN_PERCENT = 75;
	
	private TimePeriod timePeriod;
	/**
	 * Null means no total cap. ThrottlePolicyUtils counts any value of 0 or more as a cap, and
	 * isValid requires this field or maxConcurrentAccess to be non-null.
	 */
	private Long totalNumberOfAccess;
	private Long maxConcurrentAccess;
	/**
	 * Must be 0 or more to pass isValid. Only values above 0 count as a burst allowance for
	 * hasBurstPercentAllowed.
	 */
	private int burstPercentAllowed = 0;
	private int priority;
	/**
	 * New policies start active, including those built with the no-argument constructor.
	 */
	private boolean active =true;
	private int deltaRetainPercent = DEFAULT_DELTA_RETAIN_PERCENT;
	
	public ThrottlePolicy(){}
	
	/**
	 * active and deltaRetainPercent keep their defaults, true and 10; set them afterwards if other
	 * values are needed.
	 */
	public ThrottlePolicy(TimePeriod timePeriod, Long totalNumberOfAccess, Long maxConcurrentAccess,
			int burstPercentAllowed, int priority) {
		super();
		this.timePeriod = timePeriod;
		this.totalNumberOfAccess = totalNumberOfAccess;
		this.maxConcurrentAccess = maxConcurrentAccess;
		this.burstPercentAllowed = burstPercentAllowed;
		this.priority = priority;
	}
	public TimePeriod getTimePeriod() {
		return timePeriod;
	}
	public void setTimePeriod(TimePeriod timePeriod) {
		this.timePeriod = timePeriod;
	}
	public Long getTotalNumberOfAccess() {
		return totalNumberOfAccess;
	}
	public void setTotalNumberOfAccess(Long totalNumberOfAccess) {
		this.totalNumberOfAccess = totalNumberOfAccess;
	}
	public Long getMaxConcurrentAccess() {
		return maxConcurrentAccess;
	}
	public void setMaxConcurrentAccess(Long maxConcurrentAccess) {
		this.maxConcurrentAccess = maxConcurrentAccess;
	}
	public int getBurstPercentAllowed() {
		return burstPercentAllowed;
	}
	public void setBurstPercentAllowed(int burstPercentAllowed) {
		this.burstPercentAllowed = burstPercentAllowed;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}

	public int getDeltaRetainPercent() {
		return deltaRetainPercent;
	}
	/**
	 * No range check happens here. A value outside 10 to 75 is caught only when
	 * ThrottlePolicyUtils.isValid is called.
	 */
	public void setDeltaRetainPercent(int deltaRetainPercent) {
		this.deltaRetainPercent = deltaRetainPercent;
	}
	
	/**
	 * Hashes every field that equals compares, so equal policies hash alike. 1231 and 1237 are the
	 * values Boolean.hashCode uses for true and false.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (active ? 1231 : 1237);
		result = prime * result + burstPercentAllowed;
		result = prime * result + deltaRetainPercent;
		result = prime * result + ((maxConcurrentAccess == null) ? 0 : maxConcurrentAccess.hashCode());
		result = prime * result + priority;
		result = prime * result + ((timePeriod == null) ? 0 : timePeriod.hashCode());
		result = prime * result + ((totalNumberOfAccess == null) ? 0 : totalNumberOfAccess.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ThrottlePolicy other = (ThrottlePolicy) obj;
		if (active != other.active)
			return false;
		if (burstPercentAllowed != other.burstPercentAllowed)
			return false;
		if (deltaRetainPercent != other.deltaRetainPercent)
			return false;
		if (maxConcurrentAccess == null) {
			if (other.maxConcurrentAccess != null)
				return false;
		} else if (!maxConcurrentAccess.equals(other.maxConcurrentAccess))
			return false;
		if (priority != other.priority)
			return false;
		if (timePeriod != other.timePeriod)
			return false;
		if (totalNumberOfAccess == null) {
			if (other.totalNumberOfAccess != null)
				return false;
		} else if (!totalNumberOfAccess.equals(other.totalNumberOfAccess))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "ThrottlePolicy [timePeriod=" + timePeriod + ", totalNumberOfAccess=" + totalNumberOfAccess
				+ ", maxConcurrentAccess=" + maxConcurrentAccess + ", burstPercentAllowed=" + burstPercentAllowed
				+ ", priority=" + priority + ", active=" + active + ", deltaRetainPercent=" + deltaRetainPercent + "]";
	}

	
	
	
	
	
}
