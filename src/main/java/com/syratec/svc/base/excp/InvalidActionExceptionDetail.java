package com.syratec.svc.base.excp;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One validation error of an InvalidActionException in the response body: the error code, its
 * message and the key (property path) it belongs to.
 */
@XmlRootElement
public class InvalidActionExceptionDetail {

	private String code;

	private String message;

	private String key;

	public InvalidActionExceptionDetail() {
	}

	public InvalidActionExceptionDetail(String code, String message, String key) {
		this.code = code;
		this.message = message;
		this.key = key;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
