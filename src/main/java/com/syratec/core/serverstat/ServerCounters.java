/*
 * Holds the counter snapshots exposed through JMX, keyed by counter name, and renders one or all
 * of them as JSON strings on request.
 */
package com.syratec.core.serverstat;

import com.syratec.svc.base.util.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerCounters implements ServerCountersMBean {
	// Filled from a parallel stream, so it must be thread-safe
	final Map<String, IServerCounter> counters = new ConcurrentHashMap<>();

	public void addCounter(IServerCounter counter) {
		if (counter == null || counter.getName() == null) {
			return;
		}
		counters.put(counter.getName(), counter);
	}

	public void clearCounters() {
		this.counters.clear();
	}

	@Override
	public String getCounterJSON(String name) {
		// A null or unknown name gives null rather than JSON; a counter with a null name is never
		// stored.
		if (name == null || !counters.containsKey(name)) {
			return null;
		}
		return Utils.toJSONString(counters.get(name));
	}

	@Override
	public String getCountersJSON() {
		return Utils.toJSONString(counters);
	}
}
