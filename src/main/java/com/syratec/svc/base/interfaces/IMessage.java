package com.syratec.svc.base.interfaces;

/**
 * Interface to be implemented by particular Message builders to build corresponding messages to send over
 * transport layer
 *
 */
public interface IMessage {

	/**
	 * gets the message Id for the Current Service
	 * 
	 * @return
	 */
	String getMessageId();

	/**
	 * get the context of the message object
	 * 
	 * @return
	 */
	IMessageContext getContext();

	/**
	 * get the input parameters passed in the message
	 * 
	 * @return
	 */
	Object[] getInputParams();

	/**
	 * get the output parameters of the message
	 * 
	 * @return
	 */
	Object getOutputParam();
}
