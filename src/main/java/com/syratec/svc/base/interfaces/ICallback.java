package com.syratec.svc.base.interfaces;

/**
 * Callback interface that must be implemented by the component that wants to be 
 *notified on Future completion
 *
 *
 */
public interface ICallback {
	/**
	 * method that get called as callback when the Future is completed
	 */
	void call();
}
