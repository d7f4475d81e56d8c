/*
 * A server counter whose count can be raised, lowered, set or reset.
 */
package com.syratec.core.serverstat;

public interface IServerStatCounter extends IServerCounter {

	long increment();

	long decrement();

	long increment(long delta);

	long set(long newValue);

	void reset();
}
