package com.syratec.core.data.exception;

import com.syratec.core.excp.F9RuntimeException;

/**
 * it represents generation error during update/put of object in store
 * <p>
 * It means that passed in generation version of object not equals to current generation version in store
 *
 */

public class GenerationErrorException extends F9RuntimeException {
    /**
     * Raised when the generation passed with an update or put differs from the one currently in
     * the store.
     */
    public GenerationErrorException(final String msg) {
        super(msg);
    }
}
