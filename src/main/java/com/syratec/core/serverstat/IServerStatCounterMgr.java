/*
 * Updates and reads counters by their name, and returns all counters keyed by name.
 */
package com.syratec.core.serverstat;

import java.util.Map;

public interface IServerStatCounterMgr {

	long setCounter(String counter, long newValue);

	long incrementCounter(String counter);

	long incrementCounter(String counter, long delta);

	long decrement(String counter);

	long getLastUpdated(String counter);

	Map<String, IServerStatCounter> getCounters();
}
