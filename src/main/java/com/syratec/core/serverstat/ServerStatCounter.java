/*
 * Holds one named count in an AtomicLong and stamps the system time in milliseconds when the
 * counter is created or changed. Every update method refreshes the timestamp before changing the
 * count.
 */
package com.syratec.core.serverstat;

import java.util.concurrent.atomic.AtomicLong;

public class ServerStatCounter implements IServerStatCounter {
	String name;
	AtomicLong counter;
	long       lastUpdated;

	public ServerStatCounter(String name) {
		this.name = name;
		this.counter = new AtomicLong(0L);
		updated();
	}

	/**
	 * Copies the other counter's name, count and timestamp, and unlike the other constructors does
	 * not stamp the current time.
	 */
	public ServerStatCounter(IServerStatCounter other) {
		this.name = other.getName();
		this.counter = new AtomicLong(other.getCount());
		this.lastUpdated = other.getLastUpdated();
	}

	public ServerStatCounter(String name, long initialValue) {
		this.name = name;
		this.counter = new AtomicLong(initialValue);
		updated();
	}

	public String getName() {
		return this.name;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public long getCount() {
		return counter.get();
	}

	@Override
	public long increment() {
		updated();
		return counter.incrementAndGet();
	}

	@Override
	public long decrement() {
		updated();
		return counter.decrementAndGet();
	}

	@Override
	public long increment(long delta) {
		updated();
		// getAndAdd and getAndSet return the value before the change, while increment and
		// decrement return the new value.
		return counter.getAndAdd(delta);
	}

	@Override
	public long set(long newValue) {
		updated();
		return counter.getAndSet(newValue);
	}

	private void updated() {
		lastUpdated = System.currentTimeMillis();
	}

	public void reset() {
		updated();
		counter.set(0L);
	}

	public String toString() {
		return name + "=" + getCount();
	}
}
