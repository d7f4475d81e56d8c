/*
 * Lets a bean supply counters for collection; both defaults return null, so nothing is supplied.
 */
package com.syratec.core.serverstat;

import java.util.Map;

public interface IServerCounterAgent {
	default Map<String, IServerStatCounter> getCounters() {
		return null;
	}

	default IServerStatCounter getCounter() {
		return null;
	}
}
