package com.syratec.svc.base.message;

import com.syratec.svc.base.interfaces.IMessageContext;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Title: MessageContextImpl.java</p>
 * <p>Description: The implementation of the IMessageContext interface</p>
 */

public class MessageContextImpl implements IMessageContext 
{
	private static final long serialVersionUID = 1L;
	/**
	 * All flags start false until a setter changes them.
	 */
	boolean isResponse = false;
	boolean isPubSub = false;
	boolean isOneWay = false;
	/**
	 * A HashMap, so null keys and values are allowed and a later set on the same key replaces the
	 * earlier value.
	 */
	Map<String, Object> contextParam = new HashMap<String, Object>();

	@Override
	public boolean isResponse() {
		return isResponse;
	}

	@Override
	public boolean isPubSub() {
		return isPubSub;
	}

	@Override
	public Object getContextParam(String key) {
		return contextParam.get(key);
	}

	@Override
	public Object setContextParam(String key, Object obj) {
		// Returns the value previously held under the key, or null if there was none.
		return contextParam.put(key, obj);
	}

	/**
	 * @return the contextParam
	 */
	public Map<String, Object> getContextParam() {
		// Returns the live map, not a copy, so changes through it are seen by
		// getContextParam(key).
		return contextParam;
	}

	/**
	 * @param contextParam the contextParam to set
	 */
	public void setContextParam(Map<String, Object> contextParam) {
		// Replaces the map by reference; after setting null, the key-based get and set throw
		// NullPointerException.
		this.contextParam = contextParam;
	}

	/**
	 * @param isResponse the isResponse to set
	 */
	public void setResponse(boolean isResponse) {
		this.isResponse = isResponse;
	}

	/**
	 * @param isPubSub the isPubSub to set
	 */
	public void setPubSub(boolean isPubSub) {
		this.isPubSub = isPubSub;
	}

	@Override
	public boolean isOneWay() {
		return isOneWay;
	}

	/**
	 * @param isOneWay the isOneWay to set
	 */
	public void setOneWay(boolean isOneWay) {
		this.isOneWay = isOneWay;
	}

}
