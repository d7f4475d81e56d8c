package com.syratec.core.data.exception;

import com.syratec.core.excp.F9RuntimeException;

/**
 * it represents key exists error during create multi record or put in store
 * <p>
 * it means that record with same key exist in Aerospike
 *
 */
public class KeyExistsErrorException extends F9RuntimeException {
    /**
     * getAerospikeLock uses this type to tell a lost create race apart from other put errors.
     */
    public KeyExistsErrorException(final String reasonText) {
        super(reasonText);
    }
}
