/*
 * Accepts a ThrottleAction only if it names an action and, when that action requires a duration,
 * has a positive period.
 */
package com.syratec.core.throttle;

public class ThrottleActionUtils {

	private ThrottleActionUtils() {
	}

	public static boolean isValid(ThrottleAction action) {
		// Throws NullPointerException when action itself is null. A period of 0 or less fails only
		// for SLOWDOWN and SUSPEND.
		return action.getAction() != null && (!action.getAction().isDurationRequired() || isTimePeriodSpecified(action));
	}

	private static boolean isTimePeriodSpecified(ThrottleAction action) {
		return action.getTimePeriodInMillis() != null && action.getTimePeriodInMillis() > 0;
	}

}
