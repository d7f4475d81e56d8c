/*
 * Lists the throttle actions and flags which ones need a duration: SLOWDOWN and SUSPEND do.
 */
package com.syratec.core.throttle;

public enum Action {

	//actions
	ALLOW  (false),
	DENY (false),
	SLOWDOWN (true),
	SUSPEND(true) ;
	
	private boolean durationRequired;

	private Action(boolean durationRequired) {
		this.durationRequired = durationRequired;
	}

	public boolean isDurationRequired() {
		return durationRequired;
	}	
	
}
