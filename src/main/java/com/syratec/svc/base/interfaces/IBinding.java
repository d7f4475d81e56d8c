package com.syratec.svc.base.interfaces;

import com.syratec.svc.base.protocol.ProtocolEnum;

/**
 * interface to be implemented by the binding class for the service invocation
 *
 * 
 */
public interface IBinding {

	String getBindingKey();

	boolean isDiscoverable();

	ProtocolEnum getProtocol();

	String getTransportKey();

	/**
	 * Returns the implementation object this binding exposes. Its type is not constrained here.
	 */
	Object getServiceImpl();
}
