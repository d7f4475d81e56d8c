/*
 * Unchecked exception carrying either a message or a wrapped cause.
 */
package com.syratec.svc.irc;

public class IRCException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IRCException(Throwable cause) {
        super(cause);
    }

    public IRCException(String message) {
        super(message);
    }

}
