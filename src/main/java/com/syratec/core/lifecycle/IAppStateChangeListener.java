package com.syratec.core.lifecycle;

/** A listener of app state change.
 */
public interface IAppStateChangeListener extends IPrioritizedListener {
	/**
	 * Priority and synchronicity come from the IPrioritizedListener defaults unless overridden.
	 */
	void stateChanged(StateChangeEvent event);
}
