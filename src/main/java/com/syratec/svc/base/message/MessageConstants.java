package com.syratec.svc.base.message;

/**
 * <p>Title: MessageConstants.java</p>
 * <p>Description: Message Constants</p>
 */

public class MessageConstants {

	/**
	 * These values are the attribute keys peers read and write; changing one breaks any side still
	 * using the old key.
	 */
	public static final String EVENT_NAME = "ev_name";
	/**
	 * the subscription name
	 */
	public static final String SUBSCRIPTION_NAME = "sub_name";	
	/** 
	 * the name of the service to invoke
	 */
	public static final String INTERFACE_NAME = "svc_name";	
	/**
	 * the name of the method of the service to invoke
	 */
	public static final String OPERATION_NAME = "op_name";
	/**
	 * the type of the message
	 */
	public static final String MSG_TYPE = "msgType";
	/**
	 * the content of the message
	 */
	public static final String CONTENT = "content";
	/**
	 * the destination to reply to
	 */
	public static final String REPLY_TO = "reply_to";
	/**
	 * for remote client to receive the response and reply to
	 */
	public static final String REPLY_TO_URL = "replytourl";
	/**
	 * the transport protocol for message consumer to reply to
	 */
	public static final String TRANSPORT_PROTOCOL = "protocol";
	/**
	 * the status for reply
	 */
	public static final String STATUS = "status";	
	/**
	 * The two values for the STATUS key.
	 */
	public static final String STATUS_SUCCESS = "success";
	public static final String STATUS_FAILURE = "failure";
	/**
	 * reason code of the reply
	 */
	public static final String REASON_CODE = "reason_code";
	/**
	 * Key for the text that goes with REASON_CODE.
	 */
	public static final String REASON_TEXT = "reason_text";
	
	public static final String USER_NAME = "user_name";
	public static final String CONSUMER_ID = "consumer_id";
	
	public static final String SVC_IMPL_ID = "impl_id";
	
	public static final String TIME_OUT = "time_out";

    /**
     * Keys naming the header, body and file upload sections of a message.
     */
    public static final String HEADER = "header";
    public static final String BODY = "body";
    public static final String FILE_UPLOADS = "fileUploads";

}
