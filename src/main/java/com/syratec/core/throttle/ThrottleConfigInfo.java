/*
 * Carries a throttle policy chain's settings as a mutable bean: the chain constructor copies the
 * chain's key, policies, matcher, action and active flag, and the no-argument constructor leaves
 * every field to the setters. The setters change only this object, not any chain.
 */
package com.syratec.core.throttle;

import java.util.Arrays;

/**
 * Management view of one throttle policy chain: the setup (service, operation, org, user) it applies
 * to, its policies, matcher and action. The id is the chain's resource key.
 */
public class ThrottleConfigInfo {

	private String id;
	private String service;
	private String operation;
	private String orgId;
	private String userId;
	private ThrottlePolicy[] throttlePolicies;
	private PolicyMatcher matcher;
	private ThrottleAction action;
	private boolean active;

	public ThrottleConfigInfo() {
	}

	/**
	 * The setup parts are read back from the chain's resource key service.operation.orgId.userId.
	 */
	public ThrottleConfigInfo(ThrottlePolicyChain chain) {
		this.id = chain.getThrottledResource();
		if (id != null) {
			// The limit of 4 keeps any further dots inside userId, so "svc.op.7.a.b" gives userId
			// "a.b". A key with fewer than four parts leaves all four setup fields null, while id
			// still holds the key.
			String[] parts = id.split("\\.", 4);
			if (parts.length == 4) {
				this.service = parts[0];
				this.operation = parts[1];
				this.orgId = parts[2];
				this.userId = parts[3];
			}
		}
		// The array reference from the chain is kept as is; this constructor makes no copy of it.
		this.throttlePolicies = chain.getThrottlePolicies();
		this.matcher = chain.getMatcher();
		this.action = chain.getAction();
		this.active = chain.isActive();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public String toString() {
		// Arrays.toString prints the policies' contents rather than the array's identity, and
		// prints null for a null array.
		return "ThrottleConfigInfo [id=" + id + ", service=" + service + ", operation=" + operation + ", orgId="
				+ orgId + ", userId=" + userId + ", throttlePolicies=" + Arrays.toString(throttlePolicies)
				+ ", matcher=" + matcher + ", action=" + action + ", active=" + active + "]";
	}
}
