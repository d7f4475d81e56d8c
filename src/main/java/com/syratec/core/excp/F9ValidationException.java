/*
 * Unchecked exception built only from a numeric code and message text.
 */
package com.syratec.core.excp;

public class F9ValidationException extends F9RuntimeException {
	public F9ValidationException(long code, String text) {
		super(code, text);
	}	
}
