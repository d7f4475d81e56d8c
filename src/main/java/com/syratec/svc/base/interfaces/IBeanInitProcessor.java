package com.syratec.svc.base.interfaces;

/**
 * Initialization interface that bean initialization processors must implement.
 *
 */
public interface IBeanInitProcessor {

	/**
	 * Method called to run the initialization
	 */
	void initialize();
}
