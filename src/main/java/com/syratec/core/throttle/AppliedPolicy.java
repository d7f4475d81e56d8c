/*
 * Maps each counter key to the policy applied under it. Adding a key that is already present
 * replaces its policy, and the getter hands out the live map.
 */
package com.syratec.core.throttle;

import java.util.HashMap;
import java.util.Map;

public class AppliedPolicy {
	
	Map<String, ThrottlePolicy> counterKeys = new HashMap<String, ThrottlePolicy>();


	public void add(String counterKey, ThrottlePolicy throttlePolicy) {
		counterKeys.put(counterKey, throttlePolicy);
	}


	public Map<String, ThrottlePolicy> getCounterKeys() {
		return counterKeys;
	}


	public void clear() {
		counterKeys.clear();
	}
	
	
	

}
