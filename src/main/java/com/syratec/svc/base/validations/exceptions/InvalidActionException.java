package com.syratec.svc.base.validations.exceptions;

import com.syratec.svc.base.validations.data.ValidationErrorMessage;

import java.util.List;
import java.util.Map;

/**
 * Unchecked, so it can leave service methods that have no throws clause. errors maps each property
 * path to its messages.
 */
public class InvalidActionException extends RuntimeException {

    private static final long serialVersionUID = 1261914813113743971L;

    private Map<String, List<ValidationErrorMessage>> errors;

    /**
     * default constructor
     */
    public InvalidActionException() {
        // Constructors that take no map leave errors null, so getErrors callers must handle null.
        super();
    }

    /**
     * Constructor
     * 
     * @param errors message map of errors
     */
    public InvalidActionException(Map<String, List<ValidationErrorMessage>> errors) {
        // Message and cause stay null here; all detail is in errors.
        setErrors(errors);
    }

    /**
     * Constructor
     * 
     * @param cause
     */
    public InvalidActionException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor
     * 
     * @param cause
     * @param errors
     */
    public InvalidActionException(Throwable cause, Map<String, List<ValidationErrorMessage>> errors) {
        super(cause);
        setErrors(errors);
    }

    /**
     * Constructor
     * 
     * @param message
     */
    public InvalidActionException(String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     * @param message
     * @param errors
     */
    public InvalidActionException(String message, Map<String, List<ValidationErrorMessage>> errors) {
        super(message);
        setErrors(errors);
    }

    /**
     * Constructor
     * 
     * @param message
     * @param cause
     */
    public InvalidActionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor
     * 
     * @param message
     * @param cause
     * @param errors
     */
    public InvalidActionException(String message, Throwable cause, Map<String, List<ValidationErrorMessage>> errors) {
        super(message, cause);
        setErrors(errors);
    }

    /**
     * Set Errors
     * 
     * @param errors
     */
    public void setErrors(Map<String, List<ValidationErrorMessage>> errors) {
        this.errors = errors;
    }

    /**
     * Get Errors
     * 
     * @return the errors
     */
    public Map<String, List<ValidationErrorMessage>> getErrors() {
        // Returns the stored map itself, not a copy, so changes made through it show in this
        // exception.
        return errors;
    }

}
