/*
 * Static checks on ThrottlePolicy values: which limits are set, whether the fields are in range,
 * and whether a counter's change count or age has reached the policy's deltaRetainPercent.
 */
package com.syratec.core.throttle;

import com.syratec.core.data.IDataCounter;

public class ThrottlePolicyUtils {
	
	private ThrottlePolicyUtils(){}
	
	public static boolean hasMaxConcurrentAccess(ThrottlePolicy throttlePolicy){
		// 0 counts as a set cap; only null or a negative value means no cap.
		// hasTotalNumberOfAccess works the same way.
		return throttlePolicy.getMaxConcurrentAccess() != null && throttlePolicy.getMaxConcurrentAccess() >= 0;
	}
	
	public static boolean hasTotalNumberOfAccess(ThrottlePolicy throttlePolicy){
		return throttlePolicy.getTotalNumberOfAccess() != null && throttlePolicy.getTotalNumberOfAccess() >= 0;
	}
	
	public static boolean hasBurstPercentAllowed(ThrottlePolicy throttlePolicy){
		return throttlePolicy.getBurstPercentAllowed() > 0;
	}
	
	public static boolean isValid(ThrottlePolicy throttlePolicy){
		return throttlePolicy.getTimePeriod() != null 
				&& (throttlePolicy.getMaxConcurrentAccess() !=null
					|| throttlePolicy.getTotalNumberOfAccess() !=null)
						&& throttlePolicy.getBurstPercentAllowed() >= 0
						  && throttlePolicy.getDeltaRetainPercent() >= ThrottlePolicy.MIN_DELTA_RETAIN_PERCENT
						    && throttlePolicy.getDeltaRetainPercent() <= ThrottlePolicy.MAX_DELTA_RETAIN_PERCENT;
	}
	

	/**
	 * Returns true once either the change count or the window age reaches deltaRetainPercent of
	 * its limit. For example, with 1000 accesses and 10 percent, deltaCount 100 gives 10 and
	 * returns true. With a 60-second period and no total, an age of 6 seconds also returns true.
	 */
	public static boolean checkDeltaThresholdReached(ThrottlePolicy throttlePolicy, IDataCounter dataCounter){
		if (hasTotalNumberOfAccess(throttlePolicy)){
			long deltaCount = dataCounter.deltaCount();
			// If the total is 0, a positive deltaCount gives Infinity, which casts to
			// Integer.MAX_VALUE and returns true. A deltaCount of 0 gives NaN, which casts to 0.
			int comparePercent = (int)((float)deltaCount/throttlePolicy.getTotalNumberOfAccess() * 100);
			if (comparePercent >= throttlePolicy.getDeltaRetainPercent()){
				return true;
			}
		}
		
		//check time
	
		int deltaAge = dataCounter.deltaAgeInSeconds();
		// getTimePeriod must be non-null here, which isValid requires.
		int comparePercent = (int)((float)deltaAge/throttlePolicy.getTimePeriod().getCountSeconds() * 100) ;
		
		return comparePercent >= throttlePolicy.getDeltaRetainPercent();
	}
	

}
