package com.syratec.core.serverstat;

/**
 * The ServerCounters plus MBean naming is what JMX requires for a standard MBean.
 */
public interface ServerCountersMBean {
	/**
	 * A string containing a CounterJSON block
	 */
	String getCounterJSON(String counterName);

	/**
	 * A string containing a JSON list of counters
	 *
	 * @return JSON or NULL
	 */
	String getCountersJSON();

}
