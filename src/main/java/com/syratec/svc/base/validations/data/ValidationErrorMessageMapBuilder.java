package com.syratec.svc.base.validations.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;

/**
 * This class transforms a list of constraint violations into a map where the
 * key is the path to the invalid property and the value is the error message, args
 * and the annotation arguments like min and max range.
 */
public class ValidationErrorMessageMapBuilder {
	
	public Map<String, List<ValidationErrorMessage>> build(List<ConstraintViolation<Object>> zViolations) {
		Map<String, List<ValidationErrorMessage>> zErrorMap = new HashMap<String, List<ValidationErrorMessage>>();
	    for (ConstraintViolation<Object> zConstraint : zViolations) {
	    	ValidationErrorMessage validationErrorMessage = new ValidationErrorMessage();
	    	
	    	String msgTemplate = zConstraint.getMessageTemplate();
	    	// The code is the message template with its braces removed. For example,
	    	// "{err.range-1,10}" becomes "err.range-1,10" before buildErrorArgs splits off the
	    	// args.
	    	String code = msgTemplate != null ? msgTemplate.replaceAll("\\{", "").replaceAll("\\}", "") : null;
	    	validationErrorMessage.setCode(code);
	    	validationErrorMessage.setMessage(zConstraint.getMessage());
	    	
	    	buildErrorArgs(validationErrorMessage);
	    	
	    	
	    	Map<String, Object> argMap = new HashMap<String, Object>();
	    	if (zConstraint.getConstraintDescriptor() != null && zConstraint.getConstraintDescriptor().getAttributes() != null) {
	    		Map<String, Object> attributes = zConstraint.getConstraintDescriptor().getAttributes();
		    	Set<String> keys = attributes.keySet();
		    	for(String key : keys) {
		    		// Class and Class[] attributes, such as groups and payload, are dropped. Only
		    		// plain values like min or max reach the client.
		    		if (!(attributes.get(key) instanceof Class) && !(attributes.get(key) instanceof Class[])) {
		    			argMap.put(key, attributes.get(key));
		    		}
		    	}	
	    	}
	    	validationErrorMessage.setArgMap(argMap);
	    	
	    	String nodeName = null; 
	    	
	    	// Violations without a path, such as Five9ConstraintViolation, are keyed by the root
	    	// bean's canonical class name.
	    	if (zConstraint.getPropertyPath() == null) {
	    		nodeName = zConstraint.getRootBeanClass().getCanonicalName();
	    	} else {
	    		nodeName = zConstraint.getPropertyPath().toString();
	    	}
	    	
	        // Violations on the same path share one list, kept in input order.
	        if (zErrorMap.keySet().contains(nodeName)) {
	        	zErrorMap.get(nodeName).add(validationErrorMessage);
	        } else {
	        	List<ValidationErrorMessage> validationErrorMessages = new ArrayList<ValidationErrorMessage>();
	        	validationErrorMessages.add(validationErrorMessage);
	        	zErrorMap.put(nodeName, validationErrorMessages);
	        }
	    }
	    return zErrorMap;
	}

	/**
	 * Wraps one violation in a list. The keying rules are the same as for the list form.
	 */
	public Map<String, List<ValidationErrorMessage>> build(ConstraintViolation<Object> zConstraint) {
		List<ConstraintViolation<Object>> zConstraints = new ArrayList<ConstraintViolation<Object>>();
		zConstraints.add(zConstraint);
		return build(zConstraints);
	}
	
	/**
	 * This method checks to see if code has args embedded in it.  
	 * If they exist, parse them out and set the args, and strip them off the code.
	 * 
	 * @param validationErrorMessage
	 */
	private void buildErrorArgs(ValidationErrorMessage validationErrorMessage) {
    	String code = validationErrorMessage.getCode();
    	// Only the first '-' splits. "err.range-1,10" gives code "err.range" and args ["1", "10"].
    	// A code without '-' leaves args unset.
    	int index = code == null ? -1 : code.indexOf("-");
    	if (index != -1) {
    		validationErrorMessage.setArgs(code.substring(index + 1, code.length()).split(","));
    		code = code.substring(0,index);
    		validationErrorMessage.setCode(code);
    	}
	}
}
