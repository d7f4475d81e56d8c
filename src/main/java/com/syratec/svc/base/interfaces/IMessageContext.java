package com.syratec.svc.base.interfaces;

import java.io.Serializable;

/**
 * Extends Serializable so the context can be serialized. Values stored with setContextParam must
 * be Serializable too, or serializing the whole context fails.
 */
public interface IMessageContext extends Serializable {
	
	/**
	 * checks if the current invocation is meant for response 	
	 * 
	 * @return
	 */
	boolean isResponse();

	/**
	 * checks if the current invocation is for publisher and subscriber pattern
	 * 
	 * @return
	 */
	boolean isPubSub();

	/**
	 * checks if the current invocation can be one way or not
	 * 
	 * @return
	 */
	boolean isOneWay();

	/**
	 * get's the context element based on the key passed
	 * 
	 * 
	 * @param key
	 * @return
	 */
	Object getContextParam(String key);

	/**
	 * set's the context element based on the key and value passed, key can be random but 
	 * value needs to implement Serializable
	 * 
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	Object setContextParam(String key, Object value);
}
