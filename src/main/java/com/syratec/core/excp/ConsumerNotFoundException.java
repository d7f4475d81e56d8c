/*
 * Unchecked exception with a caller-supplied message and an id left at -1, whose toString is
 * "ConsumerNotFoundException: " followed by the message.
 */
package com.syratec.core.excp;

public class ConsumerNotFoundException extends F9RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConsumerNotFoundException(String msg){
        super(msg);
    }

    @Override
    public String toString() {
        return "ConsumerNotFoundException: "+this.getMessage();
    }

}
