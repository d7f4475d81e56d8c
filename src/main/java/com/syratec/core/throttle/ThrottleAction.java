/*
 * Pairs an Action with an optional duration in milliseconds. Value equality covers both fields, so
 * equal instances compare and hash alike, including inside ThrottlePolicyChain's equals and
 * hashCode. Whether a duration is present when the action needs one is checked separately, by
 * ThrottleActionUtils.isValid.
 */
package com.syratec.core.throttle;

public class ThrottleAction {
	
	//action
	private Action action;
    //action attributes
	private Long timePeriodInMillis ;
	
	public ThrottleAction(){}
	
	public ThrottleAction(Action action, Long timePeriodInMillis) {
		super();
		this.action = action;
		this.timePeriodInMillis = timePeriodInMillis;
	}

	
	public Action getAction() {
		return action;
	}
	
	public void setAction(Action action) {
		this.action = action;
	}
	
	public Long getTimePeriodInMillis() {
		return timePeriodInMillis;
	}
	
	public void setTimePeriodInMillis(Long timePeriod) {
		this.timePeriodInMillis = timePeriod;
	}

	@Override
	public String toString() {
		return "ThrottleAction [action=" + action + ", timePeriodInMillis=" + timePeriodInMillis + "]";
	}

    

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field hashes as 0, so two instances whose action and period are both null are
		// equal and have the same hash.
		result = prime * result + ((action == null) ? 0 : action.hashCode());
		result = prime * result + ((timePeriodInMillis == null) ? 0 : timePeriodInMillis.hashCode());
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
		ThrottleAction other = (ThrottleAction) obj;
		// Enum constants are singletons, so comparing the action by reference is enough.
		if (action != other.action)
			return false;
		if (timePeriodInMillis == null) {
			if (other.timePeriodInMillis != null)
				return false;
		} else if (!timePeriodInMillis.equals(other.timePeriodInMillis))
			return false;
		return true;
	}
	
	
	
	
	

}
