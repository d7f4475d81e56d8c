/*
 * Minimal ConstraintViolation that holds only a root object and a message, for reporting a failure
 * found outside the Validator; the other accessors return null.
 */
package com.syratec.svc.base.validations.data;

import javax.validation.ConstraintViolation;
import javax.validation.Path;
import javax.validation.metadata.ConstraintDescriptor;

/**
 * Simple 'dumb' implementation of {@link ConstraintViolation}.
 */
public class Five9ConstraintViolation<T> implements ConstraintViolation<T> {

    private final T object;
    private final String message;

    /**
     * Constructs a violation with the given message.
     * 
     * @param object
     * @param message
     */
    public Five9ConstraintViolation(T object, String message) {
        this.object = object;
        this.message = message;
    }

    @Override
    public ConstraintDescriptor<?> getConstraintDescriptor() {
        return null;
    }

    @Override
    public Object getInvalidValue() {
        return null;
    }

    @Override
    public Object getLeafBean() {
        return null;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getMessageTemplate() {
        return null;
    }

    @Override
    public Path getPropertyPath() {
        // With a null template, descriptor and path, ValidationErrorMessageMapBuilder gives this
        // violation a null code and an empty argMap, and keys it by the root object's canonical
        // class name.
        return null;
    }

    @Override
    public T getRootBean() {
        return object;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<T> getRootBeanClass() {
        // The builder calls this when the path is null, so the object passed to the constructor
        // must be non-null or a NullPointerException follows.
        return (Class<T>) object.getClass();
    }

    @Override
    public Object getExecutableReturnValue() {
        return null;
    }

    /**
     * @see javax.validation.ConstraintViolation#getExecutableParameters()
     */
    @Override
    public Object[] getExecutableParameters() {
        return null;
    }

    @Override
    public <U> U unwrap(Class<U> arg0) {
        return null;
    }

}
