/*
 * Unchecked exception with no arguments that always carries code 2023 and the text mapped to that
 * code.
 */
package com.syratec.core.excp;

public class DBUnavailableException extends F9RuntimeException{

    private static final long serialVersionUID = 1L;

    public DBUnavailableException(){
        super(F9ExceptionCodes.CANT_GET_DB_CONNECTION, F9ExceptionCodes.getMessage(F9ExceptionCodes.CANT_GET_DB_CONNECTION));
    }
}
