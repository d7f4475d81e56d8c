package com.syratec.core.throttle;

/**
 * Identifies one throttled call: service, operation, org and user. key(level) gives the resource key
 * of the policy chain that applies at that level, in the form service.operation.orgId.userId with
 * the parts the level does not look at set to "*".
 */
public class ThrottleKey {

	private final String service;
	private final String operation;
	private final String orgId;
	private final String userId;

	public ThrottleKey(String service, String operation, String orgId, String userId) {
		this.service = service;
		this.operation = operation;
		this.orgId = orgId;
		this.userId = userId;
	}

	public String key(ThrottleLevel level) {
		switch (level) {
			case GLOBAL:
				return ThrottleUtils.getThrottleKey(null, null, null, null);
			case SERVICE:
				return ThrottleUtils.getThrottleKey(service, null, null, null);
			case SERVICE_OPERATION:
				return ThrottleUtils.getThrottleKey(service, operation, null, null);
			case ORG:
				return ThrottleUtils.getThrottleKey(null, null, orgId, null);
			case SERVICE_OPERATION_ORG:
				return ThrottleUtils.getThrottleKey(service, operation, orgId, null);
			case USER:
				return ThrottleUtils.getThrottleKey(null, null, orgId, userId);
			case SERVICE_OPERATION_ORG_USER:
				return ThrottleUtils.getThrottleKey(service, operation, orgId, userId);
			default:
				throw new IllegalArgumentException("Unsupported throttle level " + level);
		}
	}

	@Override
	public String toString() {
		return ThrottleUtils.getThrottleKey(service, operation, orgId, userId);
	}
}
