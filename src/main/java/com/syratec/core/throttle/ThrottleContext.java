/*
 * Keeps the current thread's policy and its applied-policy record in ThreadLocals, so each thread
 * sees only the values it set itself.
 */
package com.syratec.core.throttle;

public class ThrottleContext {
	
	private static final ThreadLocal<ThrottlePolicy> contextHolder = new ThreadLocal<>();
	private static final ThreadLocal<AppliedPolicy> appliedPolicyHolder = new ThreadLocal<>();

	private ThrottleContext() {
	}

	public static ThrottlePolicy getPolicy() {
		return contextHolder.get();
	}

	public static void setPolicy(ThrottlePolicy policy) {
		contextHolder.set(policy);
	}
	
	public static AppliedPolicy getAppliedPolicy() {
		return appliedPolicyHolder.get();
	}

	public static void setAppliedPolicy(AppliedPolicy appliedPolicy) {
		appliedPolicyHolder.set(appliedPolicy);
	}

	
	/**
	 * Sets both holders to null rather than removing them. Without this call, a thread that is
	 * reused keeps the values it set last.
	 */
	public static void clearContext() {
		contextHolder.set(null);
		appliedPolicyHolder.set(null);
	}
	
	
}
