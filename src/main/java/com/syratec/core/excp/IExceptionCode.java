package com.syratec.core.excp;

/**
 * Interface for defining Exception codes.
 */
public interface IExceptionCode {
    /**
     * Codes are int here, while F9ExceptionCodes uses long constants.
     */
    public int getCode();
}
