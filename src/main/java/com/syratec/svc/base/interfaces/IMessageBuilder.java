package com.syratec.svc.base.interfaces;

/**
 * Interface to be used by particular Message builders to build corresponding messages to send over
 * transport layer
 *
 */
public interface IMessageBuilder {

	/**
	 * build's a message out of the IInvocationContext object passed 
	 * 
	 * @param invocationContext
	 * @return
	 */
	IMessage buildMessage(IInvocationContext invocationContext);
}
