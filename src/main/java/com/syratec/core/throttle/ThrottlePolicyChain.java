/*
 * Binds a resource identifier to an ordered array of policies, the matcher that combines them, and
 * the action to take. Equality and hashing walk the array element by element, so two chains are
 * equal only when their policies are pairwise equal in the same order. That comparison relies on
 * the equals methods of ThrottlePolicy and ThrottleAction.
 */
package com.syratec.core.throttle;

import java.util.Arrays;

public class ThrottlePolicyChain {

	private String throttledResource;
	/**
	 * The array is stored and returned without a copy, so callers share it and can change it.
	 */
	private ThrottlePolicy[] throttlePolicies;
	private PolicyMatcher matcher;
	private ThrottleAction action;
	/**
	 * False for a chain built with the no-argument constructor, unlike ThrottlePolicy, whose
	 * active flag starts true.
	 */
	private boolean active ;
	
	public ThrottlePolicyChain(){}
	
	
	public ThrottlePolicyChain(String throttledResource, ThrottlePolicy[] throttlePolicies, PolicyMatcher matcher,
			ThrottleAction action, boolean active) {
		super();
		this.throttledResource = throttledResource;
		this.matcher = matcher;
		this.action = action;
		this.active = active;
		this.throttlePolicies = throttlePolicies;
	}


	public String getThrottledResource() {
		return throttledResource;
	}
	
	public void setThrottledResource(String throttledResource) {
		this.throttledResource = throttledResource;
	}

	public ThrottlePolicy[] getThrottlePolicies() {
		return throttlePolicies;
	}


	public void setThrottlePolicies(ThrottlePolicy[] throttlePolicies) {
		this.throttlePolicies = throttlePolicies;
	}


	public PolicyMatcher getMatcher() {
		return matcher;
	}


	public void setMatcher(PolicyMatcher matcher) {
		this.matcher = matcher;
	}


	public ThrottleAction getAction() {
		return action;
	}


	public void setAction(ThrottleAction action) {
		this.action = action;
	}
	
	public boolean isActive() {
		// A chain whose policies are null or empty reports inactive even when the flag is true.
		// equals and hashCode still use the raw flag.
		return active && this.throttlePolicies != null && this.throttlePolicies.length > 0;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public String toString() {
		return "ThrottlePolicyChain [throttledResource=" + throttledResource + ", throttlePolicies="
				+ Arrays.toString(throttlePolicies) + ", matcher=" + matcher + ", action=" + action + ", active="
				+ active + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((action == null) ? 0 : action.hashCode());
		// Arrays.hashCode hashes each element with ThrottlePolicy.hashCode, which keeps it
		// consistent with the Arrays.equals call in equals.
		result = prime * result + (active ? 1231 : 1237);
		result = prime * result + ((matcher == null) ? 0 : matcher.hashCode());
		result = prime * result + Arrays.hashCode(throttlePolicies);
		result = prime * result + ((throttledResource == null) ? 0 : throttledResource.hashCode());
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
		ThrottlePolicyChain other = (ThrottlePolicyChain) obj;
		if (action == null) {
			if (other.action != null)
				return false;
		} else if (!action.equals(other.action))
			return false;
		if (active != other.active)
			return false;
		// PolicyMatcher is an enum, so comparing by reference is enough.
		if (matcher != other.matcher)
			return false;
		if (!Arrays.equals(throttlePolicies, other.throttlePolicies))
			return false;
		if (throttledResource == null) {
			if (other.throttledResource != null)
				return false;
		} else if (!throttledResource.equals(other.throttledResource))
			return false;
		return true;
	}	
	
	
	
	
	
	
	

}
