package com.syratec.svc.base.interfaces;

import com.syratec.svc.base.protocol.ProtocolEnum;

/**
 * To be implemented by the service which wants to provide the context of its invocation
 *
 * 
 */
public interface IInvocationContext {
	/**
	 * IMessageBuilder.buildMessage turns this name, parameters and protocol into an IMessage.
	 */
	String getOperationName();

	Object[] getInputParams();

	ProtocolEnum getProtocol();

}
