/*
 * Listener given a shutdown timestamp, with priority and synchronicity from IPrioritizedListener.
 */
package com.syratec.core.lifecycle;

public interface IShutdownListener extends IPrioritizedListener {

	void onShutdown(long ts);
	
}
