/*
 * Unchecked exception for rejected requests; it keeps the given message and sets its id to 400.
 */
package com.syratec.core.excp;

public class BadRequestException extends F9RuntimeException {
    private static final long serialVersionUID = 2764940727683816305L;
    private static final int ERROR_CODE = 400;

    public BadRequestException(String message) {
        super(message);
        setId(ERROR_CODE);
    }

}
