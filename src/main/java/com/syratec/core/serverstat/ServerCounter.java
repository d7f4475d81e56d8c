/*
 * Copies the counter's name, count and last-updated time once, when constructed, so the getters
 * keep returning those values however the counter changes later.
 */
package com.syratec.core.serverstat;

/**
 * Read-only snapshot of a stat counter, published through ServerCounters.
 */
public class ServerCounter implements IServerCounter {
	private final String name;
	private final long count;
	private final long lastUpdated;

	/**
	 * The counter must not be null.
	 */
	public ServerCounter(IServerStatCounter counter) {
		this.name = counter.getName();
		this.count = counter.getCount();
		this.lastUpdated = counter.getLastUpdated();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getCount() {
		return count;
	}

	@Override
	public long getLastUpdated() {
		return lastUpdated;
	}
}
