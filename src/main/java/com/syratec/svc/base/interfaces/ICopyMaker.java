package com.syratec.svc.base.interfaces;

/**
 * Generic Interface for the copier class.
 *
 * @param <T>
 */
public interface ICopyMaker<T extends ICopyMaker<T>> {
	
	/**
	 * The self-bounded type makes makeCopy return the implementing type rather than the interface.
	 */
	T makeCopy();
}
