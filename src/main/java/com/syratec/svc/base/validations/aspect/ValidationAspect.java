/*
 * Runs before each method annotated with Validate and checks every non-null argument with the
 * injected Bean Validation Validator. It gathers the violations from all arguments and, if there
 * are any, throws InvalidActionException carrying the map built by
 * ValidationErrorMessageMapBuilder. The validator must be set before the advice runs, and setting
 * doValidate to false makes the advice return without checking.
 */
package com.syratec.svc.base.validations.aspect;

import com.syratec.svc.base.validations.constraints.Validate;
import com.syratec.svc.base.validations.data.ValidationErrorMessageMapBuilder;
import com.syratec.svc.base.validations.exceptions.InvalidActionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.validation.ConstraintViolation;
import javax.validation.ValidationException;
import javax.validation.Validator;
import javax.validation.groups.Default;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.security.access.AccessDeniedException;

@Aspect
public class ValidationAspect {
    private Validator validator;

    private Boolean doValidate = true;

    private final ValidationErrorMessageMapBuilder messageMapBuilder = new ValidationErrorMessageMapBuilder();

    /**
     * Validation aspect
     * 
     * @param joinPoint
     * @param validate
     * @throws ValidationException
     */
    @Before("@annotation(validate)")
    public void validateMethod(JoinPoint joinPoint, Validate validate) throws InvalidActionException {
        if (!doValidate) {
            return;
        }

        List<ConstraintViolation<Object>> zViolations = new ArrayList<ConstraintViolation<Object>>();

        // Violations from all arguments are collected before anything is thrown, so the caller
        // sees every failing argument at once.
        for (Object arg : joinPoint.getArgs()) {
            try {
                if (arg != null) {
                    Class<?> groups[] = validate.groups();

                    int groupsLength = (groups == null ? 0 : groups.length);

                    // When groups are named, Default is appended unless it is already there, so
                    // constraints without a group still apply; for example {Create} becomes
                    // {Create, Default}. An empty array leaves the validator on its Default group
                    // anyway.
                    if (groupsLength > 0) {
                        Class<?> defaultGroupClass = Default.class;
                        boolean defaultGroupFound = false;
                        for (int i = 0; i < groupsLength; i++) {
                            if (groups[i].equals(defaultGroupClass)) {
                                defaultGroupFound = true;
                                break;
                            }
                        }

                        if (!defaultGroupFound) {
                            // copyOf makes a new array one slot longer; groups is read again from
                            // the annotation for each argument, so Default is appended once per
                            // argument.
                            groups = Arrays.copyOf(groups, groupsLength + 1);
                            groups[groupsLength] = defaultGroupClass;
                        }
                    }

                    zViolations.addAll(validator.validate(arg, groups));
                }
            } catch (ValidationException t) {
                // If a constraint validator threw AccessDeniedException and the provider wrapped
                // it, the cause is rethrown so callers get the access error itself; other
                // ValidationExceptions propagate unchanged.
                if (t.getCause() instanceof AccessDeniedException) {
                    throw (AccessDeniedException) t.getCause();
                }
                throw t;
            }

        }

        if (zViolations.size() > 0) {
            throw new InvalidActionException(messageMapBuilder.build(zViolations));
        }
    }

    public void setDoValidate(Boolean doValidate) {
        this.doValidate = doValidate;
    }

    public Boolean getDoValidate() {
        return doValidate;
    }

    public Validator getValidator() {
        return validator;
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

}
