/*
 * Bean Validation check for this NotNull constraint: any non-null object passes and null fails, so
 * initialize needs nothing from the annotation.
 */
package com.syratec.svc.base.validations.constraints.impl;

import com.syratec.svc.base.validations.constraints.NotNull;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class NotNullCheck implements ConstraintValidator<NotNull, Object> {

    @Override
    public void initialize(NotNull notNull) {}

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext constraintValidatorContext) {
        return (value != null);
    }

}
