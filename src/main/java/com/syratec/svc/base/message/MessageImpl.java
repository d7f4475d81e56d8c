package com.syratec.svc.base.message;

import com.syratec.svc.base.interfaces.IMessage;
import com.syratec.svc.base.interfaces.IMessageContext;

import java.io.Serializable;

/**
 * <p>Title: MessageImpl.java</p>
 * <p>Description: The implementation of the IMessage interface</p>
 */

public class MessageImpl implements IMessage, Serializable	
{
	private static final long serialVersionUID = 1L;
	
	private String messageId;
	/**
	 * Each new message starts with its own empty context, so getContext() is non-null unless
	 * setContext(null) is called.
	 */
	private IMessageContext context  = new MessageContextImpl();
	private Object outputParam;
	/**
	 * Stays null until set; callers should not assume an empty array.
	 */
	private Object[] inputParams = null;
	
	/**
	 * Basic constructor.
	 */
	public MessageImpl() { 
	}	
	
	@Override
	public String getMessageId() {		
		return messageId;
	}
	
	/**
	 * Returns the corresponding IMessageContext object.
	 * @return the context
	 */
	@Override
	public IMessageContext getContext() {
		return context;
	}
	
	/**
	 * @param messageId the messageId to set
	 */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	/**
	 * Sets the corresponding IMessageContext object
	 * @param context the context to set
	 */
	public void setContext(IMessageContext context) {
		this.context = context;
	}
	
	/**
	 * @return the outputParam
	 */
	@Override
	public Object getOutputParam() {
		return outputParam;
	}

	/**
	 * @param outputParam the outputParam to set
	 */
	public void setOutputParam(Object outputParam) {
		this.outputParam = outputParam;
	}


	/**
	 * @return the inputParams
	 */
	@Override
	public Object[] getInputParams() {
		return inputParams;
	}

	/**
	 * @param inputParams the inputParams to set
	 */
	public void setInputParams(Object[] inputParams) {
		// Stores the array itself, so later changes by the caller show through getInputParams().
		this.inputParams = inputParams;
	}
	
}
