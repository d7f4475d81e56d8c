package com.syratec.core.serverstat;

/**
 * Read-only view of a named count; ServerCounters stores these keyed by getName.
 */
public interface IServerCounter {
	/**
	 * Current Name of Counter
	 *
	 * @return counter name
	 */
	String getName();

	/**
	 * Current count of Counter
	 *
	 * @return counter count
	 */
	long getCount();

	/**
	 * Time counter last updated in milliseconds
	 *
	 * @return lastUpdated in ms
	 */
	long getLastUpdated();
}
