package com.syratec.core.lifecycle;

/** Every listener should have priority and synchronicity parameters. By default priority is 0. By default listener is asynchronous.
 */
interface IPrioritizedListener {
	
	default int getPriority() {
		return 0;
	}
	
	default boolean isSynchronous() {
		return false;
	}
}
